/*
 * Shows saved account entries in an ArrayAdapter over the caller's list, each row with a delete
 * button. Entries stored as "(area)number" are displayed with a plus and spacing. A tap on delete
 * removes the entry and then reports it to the listener; this happens at once, or only after the
 * positive button of a confirmation dialog once setNeedConfirm(true) was called.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.CustomAlertDialog;

import java.util.List;

public class HistoryListAdapter extends ArrayAdapter<String> {
    private int delButtonId;
    private int textViewId;
    private int mResource;
    private List<String> mList;
    private Activity mActivity;
    private OnDeleteListener mOnDeleteListener;
    private boolean mNeedConfirm = false;

    public HistoryListAdapter(Activity activity, int resource, int textViewResourceId, List<String> objects) {
        super(activity, resource, textViewResourceId, objects);
        // The delete button id is looked up by name in the activity's package, so the row layout
        // needs a view with id "user_del".
        delButtonId = activity.getResources().getIdentifier("user_del", "id", activity.getPackageName());
        mActivity = activity;
        textViewId = textViewResourceId;
        mResource = resource;
        // ArrayAdapter keeps this same list object, so deleteItem's remove changes the caller's
        // list, and the list has to support removal.
        mList = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mActivity.getLayoutInflater().inflate(mResource, null);
            holder.textView = convertView.findViewById(textViewId);
            holder.delBtn = convertView.findViewById(delButtonId);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String text = mList.get(position);
        // Every "(" becomes "+" and every ")" becomes five spaces, e.g. "(44)7700" shows as "+44
        // 7700". An entry without a bracket gets "+86     " in front only in oversea mode;
        // otherwise it is shown as stored.
        if (text.contains("(")) {
            text = text.replace("(", "+").replace(")", "     ");
        } else {
            if (PritatixUserManager.getInstance().isSupportOversea()) {
                text = "+86     " + text;
            }
        }

        holder.textView.setText(text);
        // A new listener is set on each bind and reads the entry when tapped, so a recycled row
        // acts on the entry at its current position.
        holder.delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String item = mList.get(position);
                if (mNeedConfirm) {
                    CustomAlertDialog alertDialog = new CustomAlertDialog(mActivity);
                    alertDialog.setTitle(ResUtil.getString(mActivity, ResId.string.lt_hint_text));
                    alertDialog.setMessage(ResUtil.getString(mActivity, ResId.string.lt_delete_msg));
                    alertDialog.setPositiveButton(ResUtil.getString(mActivity, ResId.string.lt_delete_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The adapter entry is removed first; the listener then gets the raw
                            // stored string, including any bracketed area code.
                            deleteItem(item);
                            if (mOnDeleteListener != null) {
                                mOnDeleteListener.delete(item);
                            }
                        }
                    });

                    alertDialog.setNegativeButton(ResUtil.getString(mActivity, ResId.string.lt_cancel_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    alertDialog.create().show();
                } else {
                    deleteItem(item);
                    if (mOnDeleteListener != null) {
                        mOnDeleteListener.delete(item);
                    }
                }
            }
        });


        return convertView;
    }

    /**
     * Removes the first entry equal to username; if none matches, the list stays as it is.
     */
    public void deleteItem(String username) {
        remove(username);
        notifyDataSetChanged();
    }

    public void setDeleteListener(OnDeleteListener listener) {
        mOnDeleteListener = listener;
    }

    public void setNeedConfirm(boolean needConfirm) {
        mNeedConfirm = needConfirm;
    }

    public interface OnDeleteListener {
        void delete(String text);
    }

    private static class ViewHolder {
        public TextView textView;
        public ImageView delBtn;
    }
}
