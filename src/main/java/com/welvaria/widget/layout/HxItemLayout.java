package com.welvaria.widget.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

/**
 * Container with a 1px rounded border. Children are stacked, the last one on top.
 */
public class HxItemLayout extends FrameLayout {

    /**
     * Translucent grey, readable on light and dark backgrounds.
     */
    public static final int COLOR_BORDER = 0x40808080;

    public HxItemLayout(Context context) {
        super(context);
        setBackground(build(COLOR_BORDER));
    }

    /**
     * A transparent drawable with a 1px border of the given color and 5px corners.
     */
    public static Drawable build(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(1, color);
        drawable.setCornerRadius(5);
        return drawable;
    }
}
