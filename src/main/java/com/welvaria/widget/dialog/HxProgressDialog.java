/*
 * An HxDialog whose content is a horizontal row: a 40dp ProgressBar followed by a TextView. The
 * row is installed once in the constructor. The overridden setContent(CharSequence) then writes
 * only into that TextView, so the spinner stays in place.
 */
package com.welvaria.widget.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.ViewUtils;

/**
 * HxDialog showing a spinner beside its text content.
 */
public class HxProgressDialog extends HxDialog {

    private TextView messageView;

    public HxProgressDialog(Context context) {
        super(context);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int size = ViewUtils.dip2px(context, 40);
        row.addView(new ProgressBar(context), new LinearLayout.LayoutParams(size, size));
        messageView = new TextView(context);
        messageView.setTextSize(15);
        messageView.setTextColor(ColorUtils.getTextColorPrimary(context));
        messageView.setPadding(ViewUtils.dip2px(context, 16), 0, 0, 0);
        // Zero width with weight 1 makes the text take whatever width the spinner leaves.
        row.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        super.setContent(row);
    }

    public static HxProgressDialog from(Context context) {
        return new HxProgressDialog(context);
    }

    @Override
    public HxProgressDialog setContent(CharSequence text) {
        // The text goes into the existing view, so calling this again updates the message without
        // rebuilding the row.
        messageView.setText(text);
        return this;
    }
}
