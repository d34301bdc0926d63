/*
 * Vertical card on a rounded background with a 1px border and 2dp elevation, holding a title and
 * an inner vertical contentLayout. Only the single-argument addView(View) is overridden, so that
 * overload forwards children into contentLayout while other addView overloads still add directly
 * to the card.
 */
package com.welvaria.widget.card;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.widget.layout.HxItemLayout;

/**
 * Rounded card with a title. addView(View) puts views in the card's list under the title.
 */
public class HxCardItemView extends LinearLayout {

    private TextView titleView;
    private LinearLayout contentLayout;

    public HxCardItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ColorUtils.getColorBackground(context));
        drawable.setStroke(1, HxItemLayout.COLOR_BORDER);
        drawable.setCornerRadius(ViewUtils.dip2px(context, 6));
        setBackground(drawable);
        setElevation(ViewUtils.dip2px(context, 2));
        titleView = new TextView(context);
        titleView.setTextSize(13);
        titleView.setTextColor(ColorUtils.getColorPrimary(context));
        int dp = ViewUtils.dip2px(context, 12);
        // Bottom padding is a third of the side padding, 4dp, so the title sits close to the list.
        titleView.setPadding(dp, dp, dp, dp / 3);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(VERTICAL);
        // Index -1 appends, so the title comes first and contentLayout below it.
        super.addView(titleView, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        super.addView(contentLayout, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public HxCardItemView setTitle(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    @Override
    public void addView(View view) {
        contentLayout.addView(view);
    }
}
