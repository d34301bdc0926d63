/*
 * Reads colours from the context's theme. Each getter falls back to a fixed default when the
 * attribute can't be read. When COLOR_PRIMARY is non-zero, it replaces the theme's primary colour
 * for every caller.
 */
package com.welvaria.util.color;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * 从上下文主题读取颜色
 */
public class ColorUtils {

	/**
	 * 非0时代替主题的主色 / 控件激活色（App 按 APP_MAIN_COLOR 设置）
	 */
	public static int COLOR_PRIMARY = 0;
	public static int COLOR_CONTROL_ACTIVATED = 0;

	public static int getColorPrimary(Context context) {
		return COLOR_PRIMARY != 0 ? COLOR_PRIMARY : getAttrColor(context, android.R.attr.colorPrimary, 0xff3f51b5);
	}

	public static int getTextColorPrimary(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	public static int getTextColorHint(Context context) {
		return getAttrColor(context, android.R.attr.textColorHint, 0xff808080);
	}

	public static int getColorBackground(Context context) {
		return getAttrColor(context, android.R.attr.colorBackground, Color.WHITE);
	}

	/**
	 * 窗口背景：颜色或 ColorDrawable，否则用 colorBackground
	 */
	public static int getWindowBackgroundColor(Context context) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true)) {
			// windowBackground may resolve straight to a colour value, in which case data holds
			// the ARGB int. Otherwise it refers to a drawable resource.
			if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
				return value.data;
			}
			// A failure while loading the drawable, or a drawable that isn't a ColorDrawable,
			// falls through to colorBackground.
			try {
				Drawable drawable = context.getDrawable(value.resourceId);
				if (drawable instanceof ColorDrawable) {
					return ((ColorDrawable) drawable).getColor();
				}
			} catch (Throwable ignored) {
			}
		}
		return getColorBackground(context);
	}

	/**
	 * 替换颜色的透明度（0-255）
	 */
	public static int setAlpha(int color, int alpha) {
		// Keeps the low 24 colour bits and puts alpha in the top byte, so setAlpha(0xff123456,
		// 0x80) gives 0x80123456. Alpha is masked, so 256 becomes 0.
		return (color & 0x00ffffff) | ((alpha & 0xff) << 24);
	}

	private static int getAttrColor(Context context, int attr, int def) {
		// The TypedArray must be recycled, so the finally block returns it to the pool even when
		// getColor throws.
		TypedArray array = context.getTheme().obtainStyledAttributes(new int[]{attr});
		try {
			return array.getColor(0, def);
		} catch (Throwable e) {
			return def;
		} finally {
			array.recycle();
		}
	}
}
