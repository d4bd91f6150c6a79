package com.pritatix.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pritatix.sdk.util.ResUtil;

/**
 * The window of every SDK dialog: a framework DialogFragment that inflates one layout, found by
 * name, sized as a share of the screen. The owner fills the view in its IOnCreateViewListener,
 * which runs each time the view is built (every show after a dismiss builds it again).
 * hide/display keep the fragment and only hide its window while another dialog is on top.
 */
public class CustomScaleDialog extends DialogFragment {

    private static final String TAG = "CustomScaleDialog";

    /** Centred dialog: a ratio of -1 (or any value <= 0) means wrap content in both directions. */
    public static final int TYPE_SCALE = 1;
    /**
     * Panel: a ratio <= 0 means full width in portrait and full height in landscape, wrap content
     * in the other direction.
     */
    public static final int TYPE_PANEL = 0;

    /** Configuration.ORIENTATION_* of the activity when the dialog was created or last built. */
    public int mScreenOrientation = Configuration.ORIENTATION_PORTRAIT;

    private int mType = TYPE_SCALE;
    private String mLayoutName;
    private boolean mAutoAdapt = true;
    private float mPortraitWidthRatio = -1;
    private float mPortraitHeightRatio = -1;
    private float mLandscapeWidthRatio = -1;
    private float mLandscapeHeightRatio = -1;
    private IOnCreateViewListener mOnCreateViewListener;

    /** Manager of the last show, kept for the calls made before the add has run. */
    private FragmentManager mManager;
    /** True between show and the moment the add transaction attaches the fragment. */
    private boolean mAddPending;
    /** The hidden state last asked for through hide/display. */
    private boolean mWantHidden;

    /**
     * Receives the inflated layout and the screen orientation (Configuration.ORIENTATION_*).
     */
    public interface IOnCreateViewListener {
        void setViewAction(View contentView, int screenOrientation);
    }

    /**
     * Public no-argument constructor, as every fragment needs one. The orientation is read again
     * when the view is built.
     */
    public CustomScaleDialog() {
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * @param activity the activity the dialog will show in (its orientation is read now)
     * @param type     0 panel or 1 centred dialog: the default size when a ratio is not given
     */
    public static CustomScaleDialog newInstance(Activity activity, int type) {
        CustomScaleDialog dialog = new CustomScaleDialog();
        dialog.mType = type;
        if (activity != null) {
            dialog.mScreenOrientation = activity.getResources().getConfiguration().orientation;
        }
        return dialog;
    }

    /**
     * @param layoutName name of the layout resource
     * @param autoAdapt  true uses the name as it is; false appends "_portrait" in portrait and
     *                   "_landscape" otherwise
     */
    public void setContentView(String layoutName, boolean autoAdapt) {
        this.mLayoutName = layoutName;
        this.mAutoAdapt = autoAdapt;
    }

    /**
     * Window size as a share (0..1) of the screen's width and height, per orientation. A value
     * <= 0 keeps the default of the dialog's type.
     */
    public void setLayoutRatio(float portraitWidthRatio, float portraitHeightRatio,
                               float landscapeWidthRatio, float landscapeHeightRatio) {
        this.mPortraitWidthRatio = portraitWidthRatio;
        this.mPortraitHeightRatio = portraitHeightRatio;
        this.mLandscapeWidthRatio = landscapeWidthRatio;
        this.mLandscapeHeightRatio = landscapeHeightRatio;
    }

    public void setOnCreateViewListener(IOnCreateViewListener listener) {
        this.mOnCreateViewListener = listener;
    }

    /**
     * Adds the dialog to the activity (allowing state loss). The view is built when the
     * transaction runs on the main thread. A dialog that is already shown is only displayed.
     */
    public void show(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (mAddPending || (isAdded() && !isRemoving())) {
            display();
            return;
        }
        mScreenOrientation = activity.getResources().getConfiguration().orientation;
        mManager = activity.getFragmentManager();
        mAddPending = true;
        mWantHidden = false;
        mManager.beginTransaction().add(this, TAG).commitAllowingStateLoss();
    }

    /**
     * Hides the window and keeps the fragment and its view.
     */
    public void hide() {
        FragmentManager fm = manager();
        if (fm == null || mWantHidden || !(mAddPending || (isAdded() && !isRemoving()))) {
            return;
        }
        mWantHidden = true;
        fm.beginTransaction().hide(this).commitAllowingStateLoss();
    }

    /**
     * Shows the window again after hide.
     */
    public void display() {
        FragmentManager fm = manager();
        if (fm == null || !(mAddPending || (isAdded() && !isRemoving()))) {
            return;
        }
        if (mWantHidden || isHidden()) {
            mWantHidden = false;
            fm.beginTransaction().show(this).commitAllowingStateLoss();
        }
    }

    /**
     * Closes the dialog. State loss is allowed, so this never throws after the activity saved
     * its state; a dialog that was never shown is left as it is.
     */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    @Override
    public void dismissAllowingStateLoss() {
        mWantHidden = false;
        if (mAddPending) {
            // The add has not run yet: queue the removal behind it.
            mAddPending = false;
            FragmentManager fm = manager();
            if (fm != null) {
                fm.beginTransaction().remove(this).commitAllowingStateLoss();
            }
            return;
        }
        if (!isAdded()) {
            return;
        }
        super.dismissAllowingStateLoss();
    }

    private FragmentManager manager() {
        FragmentManager fm = getFragmentManager();
        return fm != null ? fm : mManager;
    }

    @Override
    public void onAttach(Context context) {
        mAddPending = false;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mLayoutName == null) {
            // Re-created by the system without its owner: nothing to show.
            setShowsDialog(false);
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mLayoutName == null) {
            return null;
        }
        Activity activity = getActivity();
        mScreenOrientation = getResources().getConfiguration().orientation;
        String name = mLayoutName;
        if (!mAutoAdapt) {
            name += mScreenOrientation == Configuration.ORIENTATION_PORTRAIT ? "_portrait" : "_landscape";
        }
        int layoutId = ResUtil.getResId(activity, "layout", name);
        if (layoutId == 0) {
            Log.e(TAG, "layout not found: " + name);
            return null;
        }
        View view = inflater.inflate(layoutId, container, false);
        if (mOnCreateViewListener != null) {
            mOnCreateViewListener.setViewAction(view, mScreenOrientation);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            applySize(window);
        }
        // DialogFragment.onStart shows the window; a hidden dialog stays hidden.
        if (isHidden()) {
            dialog.hide();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (hidden) {
                dialog.hide();
            } else {
                dialog.show();
            }
        }
    }

    private void applySize(Window window) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        float widthRatio = portrait ? mPortraitWidthRatio : mLandscapeWidthRatio;
        float heightRatio = portrait ? mPortraitHeightRatio : mLandscapeHeightRatio;
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (mType == TYPE_PANEL) {
            if (portrait) {
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
        if (widthRatio > 0) {
            width = (int) (dm.widthPixels * widthRatio);
        }
        if (heightRatio > 0) {
            height = (int) (dm.heightPixels * heightRatio);
        }
        window.setLayout(width, height);
    }
}
