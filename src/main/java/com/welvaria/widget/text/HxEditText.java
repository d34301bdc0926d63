/*
 * An EditText with the shared rounded border whose TextWatcher forwards each finished change to
 * one listener, as a String. The noEvent flag, set only inside setTextNoEvent, silences that
 * forwarding for one programmatic replace. The listener runs synchronously inside setText, which
 * is why a flag set around the call is enough.
 */
package com.welvaria.widget.text;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.widget.layout.HxItemLayout;

/**
 * Bordered EditText that reports every text change to one listener, except changes made with
 * setTextNoEvent.
 */
public class HxEditText extends EditText {

    private OnTextChangedListener onTextChangedListener;
    /**
     * True only during setTextNoEvent; every other edit, including plain setText, is reported.
     */
    private boolean noEvent;

    public HxEditText(Context context) {
        super(context);
        setBackground(HxItemLayout.build(HxItemLayout.COLOR_BORDER));
        int dp = ViewUtils.dip2px(context, 8);
        // The vertical padding is half the horizontal, so 8dp at the sides and 4dp at the top and
        // bottom.
        setPadding(dp, dp / 2, dp, dp / 2);
        setTextColor(ColorUtils.getTextColorPrimary(context));
        setHintTextColor(ColorUtils.getTextColorHint(context));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is read after the edit is applied, so the listener gets the full new
                // value.
                if (!noEvent && onTextChangedListener != null) {
                    onTextChangedListener.onTextChanged(HxEditText.this, s.toString());
                }
            }
        });
    }

    /**
     * Replaces the text without calling the listener, so listeners can update each other.
     */
    public void setTextNoEvent(CharSequence text) {
        noEvent = true;
        // The finally block clears the flag even if setText throws, so later edits are still
        // reported.
        try {
            setText(text);
        } finally {
            noEvent = false;
        }
    }

    /**
     * Replaces the previous listener.
     */
    public void setOnTextChangedListener(OnTextChangedListener listener) {
        // Only one listener is held. Passing null stops reports, and a new one replaces the old.
        this.onTextChangedListener = listener;
    }

    public interface OnTextChangedListener {
        public void onTextChanged(HxEditText view, String text);
    }
}
