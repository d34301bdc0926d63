/*
 * Static helpers for unit conversion, screen metrics, night-mode detection, toasts and view
 * snapshots. Every resource lookup goes through getResources, which falls back to the system
 * Resources when the context is null, so the metric helpers accept a null context, while postText
 * returns early on null.
 */
package com.welvaria.util.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

public class ViewUtils {

	public static int dip2px(Context context, int dip) {
		// Adds 0.5 before truncating to round to the nearest pixel: 3dp at density 2.625 is
		// 7.875px, plus 0.5 is 8.375, giving 8 where plain truncation would give 7.
		return (int) (dipTopx(context, dip) + 0.5f);
	}

	public static float dipTopx(Context context, float dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources(context).getDisplayMetrics());
	}

	public static int sp2px(Context context, int sp) {
		// Same rounding as dip2px, but sp uses the scaled density, which includes the user's font
		// scale.
		return (int) (spTopx(context, sp) + 0.5f);
	}

	public static float spTopx(Context context, float sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources(context).getDisplayMetrics());
	}

	public static int getScreenWidth(Context context) {
		return getResources(context).getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return getResources(context).getDisplayMetrics().heightPixels;
	}

	public static int getStatusBarHeight(Context context) {
		Resources res = getResources(context);
		// Looks up the framework's status_bar_height dimension by name; an id of 0 means it does
		// not exist, so 0 is returned instead of throwing.
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	/**
	 * 当前配置是否为夜间模式
	 */
	public static boolean isDarkMode(Context context) {
		// uiMode also holds the UI type in other bits, so only the night bits are compared.
		return (getResources(context).getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	/**
	 * 弹出 Toast，非主线程时转到主线程
	 */
	public static void postText(final Context context, final CharSequence text) {
		if (context == null) return;
		Runnable show = () -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		// Toast needs a looper thread, so callers off the main thread have the toast posted to the
		// main looper instead of shown at once.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	/**
	 * 把视图当前的样子画成 Drawable（至少 1x1）
	 */
	public static Drawable screenshotView(View view) {
		// A null view or one not yet laid out (width or height 0) still gets a 1x1 bitmap, since
		// createBitmap rejects zero sizes.
		int w = view == null ? 1 : Math.max(1, view.getWidth());
		int h = view == null ? 1 : Math.max(1, view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		if (view != null) {
			view.draw(new Canvas(bitmap));
		}
		// With no view, the system Resources supply the drawable's density.
		return new BitmapDrawable(view == null ? Resources.getSystem() : view.getResources(), bitmap);
	}

	private static Resources getResources(Context context) {
		return context == null ? Resources.getSystem() : context.getResources();
	}
}
