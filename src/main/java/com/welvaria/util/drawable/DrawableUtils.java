/*
 * Two drawable helpers: one tints a drawable with a solid colour, and the other renders a drawable
 * into a bitmap.
 */
package com.welvaria.util.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableUtils {

	/**
	 * 把图形染成指定颜色，返回同一个（已 mutate 的）Drawable
	 */
	public static Drawable setColorFilter(Drawable drawable, int color) {
		if (drawable == null) return null;
		// mutate gives this drawable its own state, so the filter doesn't tint other drawables
		// loaded from the same resource.
		drawable = drawable.mutate();
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return drawable;
	}

	/**
	 * 按固有尺寸（至少 1x1）画成 Bitmap
	 */
	public static Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Shape and colour drawables can report -1 as their intrinsic size. Taking the max with 1
		// keeps createBitmap from getting a zero or negative size.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
