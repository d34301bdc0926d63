/*
 * A vertical pair of a small hint-colored title above an HxEditText. The editor's single change
 * listener is taken by this view, which relays every change with itself as the source to its own
 * optional listener. setText goes through the editor's plain setText, so it fires that listener
 * too. The remaining setters delegate to the title or editor and return this.
 */
package com.welvaria.widget.text;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.ViewUtils;

/**
 * Input field with a small title above it.
 */
public class HxTextInputItemView extends LinearLayout {

    private TextView titleView;
    private HxEditText editor;
    private OnTextChangedListener onTextChangedListener;

    public HxTextInputItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int dp = ViewUtils.dip2px(context, 8);
        // As in HxEditText, the vertical padding is half the horizontal.
        setPadding(dp, dp / 2, dp, dp / 2);
        titleView = new TextView(context);
        titleView.setTextSize(12);
        titleView.setTextColor(ColorUtils.getTextColorHint(context));
        editor = new HxEditText(context);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(editor, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // HxEditText holds one listener. Calling setOnTextChangedListener on getEditor() replaces
        // this relay, and this view's own listener then stops firing.
        editor.setOnTextChangedListener(new HxEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(HxEditText view, String text) {
                // The relay drops changes while no listener is set; it does not keep them.
                if (onTextChangedListener != null) {
                    onTextChangedListener.onTextChanged(HxTextInputItemView.this, text);
                }
            }
        });
    }

    public HxTextInputItemView setTitle(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    public HxTextInputItemView setHint(CharSequence hint) {
        editor.setHint(hint);
        return this;
    }

    public HxTextInputItemView setText(CharSequence text) {
        // A plain setText, not setTextNoEvent, so setting text in code also reaches the listener.
        editor.setText(text);
        return this;
    }

    public String getText() {
        // Converts the Editable to a String, so the result does not change with later edits.
        return editor.getText().toString();
    }

    public HxTextInputItemView setSingleLine(boolean singleLine) {
        editor.setSingleLine(singleLine);
        return this;
    }

    public HxEditText getEditor() {
        return editor;
    }

    public HxTextInputItemView setOnTextChangedListener(OnTextChangedListener listener) {
        this.onTextChangedListener = listener;
        return this;
    }

    public interface OnTextChangedListener {
        public void onTextChanged(HxTextInputItemView itemView, String text);
    }
}
