/*
 * TextView-specific chain methods built on ViewAttrTool; naming itself as the type parameter makes
 * inherited calls such as width() return TextViewAttrTool, so text and layout calls mix in one
 * chain.
 */
package com.welvaria.util.view.attribute.textview;

import android.widget.TextView;

import com.welvaria.util.view.attribute.ViewAttrTool;

/**
 * TextView 的链式属性工具
 */
public class TextViewAttrTool extends ViewAttrTool<TextViewAttrTool> {

	public TextViewAttrTool(TextView view) {
		super(view);
	}

	public TextView getView() {
		// The cast always holds because the only constructor takes a TextView.
		return (TextView) view;
	}

	public TextViewAttrTool text(CharSequence text) {
		getView().setText(text);
		return this;
	}

	public TextViewAttrTool hint(CharSequence hint) {
		getView().setHint(hint);
		return this;
	}

	/**
	 * 字号，单位 sp
	 */
	public TextViewAttrTool textSize(float size) {
		// setTextSize(float) uses sp, so the size follows the user's font scale.
		getView().setTextSize(size);
		return this;
	}

	public TextViewAttrTool textColor(int color) {
		getView().setTextColor(color);
		return this;
	}

	public TextViewAttrTool gravity(int gravity) {
		getView().setGravity(gravity);
		return this;
	}

	public TextViewAttrTool singleLine(boolean singleLine) {
		getView().setSingleLine(singleLine);
		return this;
	}

	public TextViewAttrTool maxWidthDP(int width) {
		getView().setMaxWidth(dp(width));
		return this;
	}
}
