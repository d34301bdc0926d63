package com.welvaria.widget.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.ViewUtils;

/**
 * Text button on a rounded background of one color, the theme's primary color by default.
 */
public class HxButton extends TextView {

    private GradientDrawable drawable;

    public HxButton(Context context) {
        this(context, null);
    }

    public HxButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawable = new GradientDrawable();
        drawable.setCornerRadius(ViewUtils.dip2px(context, 4));
        drawable.setColor(ColorUtils.getColorPrimary(context));
        // The ripple is drawn over the color and clipped to the rounded shape.
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), drawable, null));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        int dp = ViewUtils.dip2px(context, 8);
        setPadding(dp * 2, dp, dp * 2, dp);
        setClickable(true);
        setFocusable(true);
    }

    public HxButton setColor(int color) {
        drawable.setColor(color);
        invalidate();
        return this;
    }
}
