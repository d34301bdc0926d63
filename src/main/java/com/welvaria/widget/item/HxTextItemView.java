/*
 * A vertical row with a 15sp title above a 12sp description in the hint color. Both texts span the
 * full width, and the row has 12dp padding and a ripple background. The setters return this for
 * chaining, and the class sets no click listener of its own.
 */
package com.welvaria.widget.item;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;

/**
 * Clickable row with a title and a smaller description under it.
 */
public class HxTextItemView extends LinearLayout {

    private TextView titleView;
    private TextView descriptionView;

    public HxTextItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // One value is used for all four sides, so the padding is even around both texts.
        int dp = ViewUtils.dip2px(context, 12);
        setPadding(dp, dp, dp, dp);
        titleView = new TextView(context);
        titleView.setTextSize(15);
        titleView.setTextColor(ColorUtils.getTextColorPrimary(context));
        descriptionView = new TextView(context);
        descriptionView.setTextSize(12);
        descriptionView.setTextColor(ColorUtils.getTextColorHint(context));
        // Both children are full width, so long texts wrap inside the row rather than widening it.
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(descriptionView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The ripple goes on the whole row, not on either text.
        new ViewAttrTool(this).waterRippleBackground(true);
    }

    public HxTextItemView setTitle(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    public HxTextItemView setDescription(CharSequence description) {
        descriptionView.setText(description);
        return this;
    }
}
