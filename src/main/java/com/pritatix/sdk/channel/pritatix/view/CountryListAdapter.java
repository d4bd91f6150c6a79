/*
 * Backs a country list. The adapter keeps its own list, which setSelectedCountries refills, and
 * each row shows the area code with a leading plus beside the country name. Rows are recycled
 * through a ViewHolder kept in the row view's tag.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pritatix.sdk.channel.pritatix.bean.CountryBean;
import com.pritatix.sdk.util.ResUtil;

import java.util.ArrayList;
import java.util.List;

public class CountryListAdapter extends BaseAdapter{

    private Activity mActivity;
    private List<CountryBean> mList;

    public CountryListAdapter(Activity activity) {
        this.mActivity = activity;
        this.mList = new ArrayList<>();
    }

    /**
     * Copies the items into the internal list, so later changes to the caller's list do not
     * appear; null keeps the current rows. notifyDataSetChanged makes the list redraw with the new
     * rows.
     */
    public void setSelectedCountries(ArrayList<CountryBean> items) {
        if (items == null) {
            return;
        }

        mList.clear();
        mList.addAll(items);

        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list, not a copy; changing it without notifying leaves the list
     * showing old rows.
     */
    public List<CountryBean> getData() {
        return mList;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        CountryBean countryBean = mList.get(position);
        if (convertView == null) {
            holder = new ViewHolder();

            int layoutRes = ResUtil.getResId(mActivity, "layout", "lt_country_list_item");
            convertView = mActivity.getLayoutInflater().inflate(layoutRes, null);

            holder.areaView = convertView.findViewById(ResUtil.getId(mActivity, "country_area"));
            holder.nameView = convertView.findViewById(ResUtil.getId(mActivity, "country_name"));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.areaView.setText("+" + countryBean.getArea());
        holder.nameView.setText(countryBean.getName());

        return convertView;
    }

    private static class ViewHolder {
        public TextView areaView;
        public TextView nameView;
    }
}
