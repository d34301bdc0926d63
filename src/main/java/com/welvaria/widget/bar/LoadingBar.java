/*
 * Horizontal bar, centered vertically, with 8dp side padding on the theme's background color: a
 * 24dp square spinner, then a 13sp label in the primary text color. The label has width 0 and
 * weight 1, so it takes all width the spinner leaves and stays on one line; setTitle only replaces
 * its text and returns the bar for chaining.
 */
package com.welvaria.widget.bar;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.ViewUtils;

/**
 * Bar with a small spinner and a one-line label telling what is loading.
 */
public class LoadingBar extends LinearLayout {

    private TextView titleView;

    public LoadingBar(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(ColorUtils.getColorBackground(context));
        int dp = ViewUtils.dip2px(context, 8);
        setPadding(dp, 0, dp, 0);
        int size = ViewUtils.dip2px(context, 24);
        addView(new ProgressBar(context), new LayoutParams(size, size));
        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setTextSize(13);
        titleView.setTextColor(ColorUtils.getTextColorPrimary(context));
        titleView.setPadding(dp, 0, 0, 0);
        addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    public LoadingBar setTitle(CharSequence title) {
        titleView.setText(title);
        return this;
    }
}
