/*
 * Stands in for the KProgressHUD library (com.kaopiz:kprogresshud), which no registry serves.
 * Only the members the app calls: a plain dialog with a spinner (SPIN_INDETERMINATE) or a
 * horizontal bar (PIE_DETERMINATE) and an optional label.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Setters only store values; show() builds a fresh layout and progress bar from them each time it
 * is called, so setProgress reaches the bar only after show() and updates the last bar shown, with
 * padding of 24 dp scaled by screen density.
 */
public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE, PIE_DETERMINATE
    }

    private Context mContext;
    private Dialog mDialog;
    private ProgressBar mProgressBar;
    private Style mStyle = Style.SPIN_INDETERMINATE;
    private String mLabel;
    private int mMaxProgress = 100;

    private KProgressHUD(Context context) {
        mContext = context;
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(false);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        mStyle = style;
        return this;
    }

    public KProgressHUD setLabel(String label) {
        mLabel = label;
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        return this;
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    public KProgressHUD show() {
        int padding = (int) (24 * mContext.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        if (mStyle == Style.PIE_DETERMINATE) {
            mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
            mProgressBar.setMax(mMaxProgress);
            layout.addView(mProgressBar, new LinearLayout.LayoutParams(padding * 8, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            mProgressBar = new ProgressBar(mContext);
            layout.addView(mProgressBar);
        }

        if (mLabel != null) {
            TextView labelView = new TextView(mContext);
            labelView.setText(mLabel);
            labelView.setGravity(Gravity.CENTER);
            labelView.setPadding(0, padding / 2, 0, 0);
            layout.addView(labelView);
        }

        mDialog.setContentView(layout);
        mDialog.show();
        return this;
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
