/*
 * Wraps one View and applies size, margin, padding, ripple and click settings to it in a chain.
 * The self-typed parameter lets a subclass that names itself as T, like TextViewAttrTool, keep its
 * own type through inherited calls. Size and margin setters get params from layoutParams, which
 * creates or converts them, change one field and hand them back with setLayoutParams. Methods
 * ending in DP convert through dp(), which calls ViewUtils.dip2px with the view's context.
 */
package com.welvaria.util.view.attribute;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.welvaria.util.view.ViewUtils;

/**
 * 链式设置视图属性，每个方法都返回工具本身
 */
public class ViewAttrTool<T extends ViewAttrTool<T>> {

	protected final View view;

	public ViewAttrTool(View view) {
		this.view = view;
	}

	/**
	 * The cast holds only when the subclass declares itself as T, as TextViewAttrTool does.
	 */
	@SuppressWarnings("unchecked")
	protected T self() {
		return (T) this;
	}

	protected int dp(int dip) {
		return ViewUtils.dip2px(view.getContext(), dip);
	}

	// ------------------- 尺寸 ---------------------

	public T width(int width) {
		ViewGroup.LayoutParams lp = layoutParams(false);
		// Takes pixels or a constant such as MATCH_PARENT; if the view had no params, the new ones
		// keep WRAP_CONTENT for the other dimension.
		lp.width = width;
		// setLayoutParams is needed even when lp is the view's own object, because it requests a
		// new layout; for newly created params it is what attaches them.
		view.setLayoutParams(lp);
		return self();
	}

	public T height(int height) {
		ViewGroup.LayoutParams lp = layoutParams(false);
		lp.height = height;
		view.setLayoutParams(lp);
		return self();
	}

	public T heightDP(int height) {
		return height(dp(height));
	}

	public T minimumWidth(int width) {
		view.setMinimumWidth(width);
		return self();
	}

	public T minimumWidthDP(int width) {
		return minimumWidth(dp(width));
	}

	public T minimumHeightDP(int height) {
		view.setMinimumHeight(dp(height));
		return self();
	}

	// ------------------- 边距 ---------------------

	public T marginsDP(int left, int top, int right, int bottom) {
		// layoutParams(true) returns MarginLayoutParams in every branch, so this cast cannot fail.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layoutParams(true);
		lp.setMargins(dp(left), dp(top), dp(right), dp(bottom));
		view.setLayoutParams(lp);
		return self();
	}

	public T marginLeftDP(int left) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layoutParams(true);
		lp.leftMargin = dp(left);
		view.setLayoutParams(lp);
		return self();
	}

	public T marginTopDP(int top) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layoutParams(true);
		lp.topMargin = dp(top);
		view.setLayoutParams(lp);
		return self();
	}

	public T marginRightDP(int right) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layoutParams(true);
		lp.rightMargin = dp(right);
		view.setLayoutParams(lp);
		return self();
	}

	public T paddingDP(int left, int top, int right, int bottom) {
		view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
		return self();
	}

	/**
	 * 还没有 LayoutParams 时新建一个（宽高 WRAP_CONTENT），需要边距时换成 MarginLayoutParams
	 */
	private ViewGroup.LayoutParams layoutParams(boolean margin) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			// Created as MarginLayoutParams even when margin is false, so later margin calls can
			// reuse it without converting.
			return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		if (margin && !(lp instanceof ViewGroup.MarginLayoutParams)) {
			// The copy keeps the source's width and height and starts with zero margins.
			return new ViewGroup.MarginLayoutParams(lp);
		}
		return lp;
	}

	// ------------------- 水波纹 ---------------------

	/**
	 * 有界水波纹背景，原背景保留在水波纹下
	 */
	public T waterRippleBackground(boolean enable) {
		if (enable) view.setBackground(ripple(view.getBackground(), true));
		return self();
	}

	/**
	 * 无界（圆形）水波纹背景
	 */
	public T circleWaterRippleBackground(boolean enable) {
		if (enable) view.setBackground(ripple(view.getBackground(), false));
		return self();
	}

	/**
	 * 有界水波纹前景
	 */
	public T waterRippleForeground(boolean enable) {
		// View.setForeground exists only from API 23, so on older versions this does nothing.
		if (enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) view.setForeground(ripple(null, true));
		return self();
	}

	private RippleDrawable ripple(Drawable content, boolean bounded) {
		// Fallback highlight used when the theme has no colorControlHighlight or reading it
		// throws.
		int color = 0x20000000;
		TypedArray array = view.getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorControlHighlight});
		try {
			color = array.getColor(0, color);
		} catch (Throwable ignored) {
		} finally {
			// Recycling in finally returns the TypedArray even when getColor throws.
			array.recycle();
		}
		// An existing ripple is not nested: calling a ripple method twice drops the first ripple
		// along with the content it held.
		if (content instanceof RippleDrawable) content = null;
		// The white ColorDrawable acts only as the mask that limits where the ripple spreads; its
		// color is not drawn.
		return new RippleDrawable(ColorStateList.valueOf(color), content, bounded ? new ColorDrawable(Color.WHITE) : null);
	}

	// ------------------- 点击 ---------------------

	public T click(View.OnClickListener listener) {
		view.setOnClickListener(listener);
		return self();
	}

	public T click(final Runnable runnable) {
		// Each call replaces any listener set before, as the other click overload also does.
		view.setOnClickListener(v -> runnable.run());
		return self();
	}
}
