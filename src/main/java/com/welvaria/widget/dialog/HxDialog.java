/*
 * Wraps a framework Dialog without a title bar whose content is a vertical column of title,
 * scrolling content and a button row. The title and button row start hidden; setTitle reveals the
 * title, and each setButton call reveals its button and the row. The selectable text view is the
 * default content; setContent(View) swaps it out of the ScrollView and setContent(CharSequence)
 * puts it back. Setters return this so a dialog is assembled in one chain and then shown, and
 * show, dismiss and isShowing forward to the wrapped Dialog.
 */
package com.welvaria.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.widget.button.HxButton;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Dialog with a title, a scrolling text or view content and up to three buttons. Button 1 is on
 * the right, button 2 left of it and button 3 on the far left. A button set without a listener
 * dismisses the dialog.
 */
public class HxDialog {

    private Dialog dialog;
    private TextView titleView;
    private ScrollView scrollView;
    private TextView contentView;
    private LinearLayout buttonLayout;
    private HxButton[] buttons = new HxButton[3];

    public HxDialog(Context context) {
        dialog = new Dialog(context);
        // requestWindowFeature must come before setContentView, which runs at the end of this
        // constructor.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int dp = ViewUtils.dip2px(context, 8);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp * 2, dp * 2, dp * 2, dp);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTextColor(ColorUtils.getTextColorPrimary(context));
        titleView.setPadding(0, 0, 0, dp);
        titleView.setVisibility(View.GONE);
        scrollView = new ScrollView(context);
        contentView = new TextView(context);
        contentView.setTextSize(15);
        contentView.setTextColor(ColorUtils.getTextColorPrimary(context));
        contentView.setTextIsSelectable(true);
        buttonLayout = new LinearLayout(context);
        buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
        buttonLayout.setPadding(0, dp, 0, 0);
        buttonLayout.setVisibility(View.GONE);
        // Left to right: button 3, a spacer, button 2, button 1.
        int[] order = {2, -1, 1, 0};
        for (int i : order) {
            if (i < 0) {
                // Zero width with weight 1 makes the spacer take all free width, pushing buttons 2
                // and 1 right and leaving button 3 at the left.
                buttonLayout.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
                continue;
            }
            HxButton button = new HxButton(context);
            // Button 1 keeps HxButton's primary color and white text; buttons 2 and 3 get a fixed
            // fill and the theme's primary text color.
            if (i > 0) {
                button.setColor(0x40808080);
                button.setTextColor(ColorUtils.getTextColorPrimary(context));
            }
            button.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every button, the leftmost too, gets an 8dp left margin.
            params.leftMargin = dp;
            buttonLayout.addView(button, params);
            buttons[i] = button;
        }
        layout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Weight 1 lets the content shrink so the buttons stay on screen with long content.
        layout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttonLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // contentView starts in the scroll view, so a text-only dialog needs only
        // setContent(CharSequence).
        scrollView.addView(contentView);
        dialog.setContentView(layout);
    }

    public static HxDialog from(Context context) {
        // Lets a chain start from a static call, as printf does.
        return new HxDialog(context);
    }

    public HxDialog setTitle(CharSequence title) {
        titleView.setText(title);
        // Setting any text, even empty, makes the title take space.
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public HxDialog setContent(CharSequence text) {
        contentView.setText(text);
        // A ScrollView holds only one child, so the old child must be removed first; this also
        // detaches contentView if it is already there.
        scrollView.removeAllViews();
        scrollView.addView(contentView);
        return this;
    }

    public HxDialog setContent(View view) {
        scrollView.removeAllViews();
        // The view must not already have a parent, since addView throws in that case.
        scrollView.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public HxDialog setButton1(CharSequence text) {
        return setButton(0, text, null);
    }

    public HxDialog setButton1(CharSequence text, OnClickListener listener) {
        return setButton(0, text, listener);
    }

    public HxDialog setButton2(CharSequence text) {
        return setButton(1, text, null);
    }

    public HxDialog setButton2(CharSequence text, OnClickListener listener) {
        return setButton(1, text, listener);
    }

    public HxDialog setButton3(CharSequence text) {
        return setButton(2, text, null);
    }

    private HxDialog setButton(int index, CharSequence text, final OnClickListener listener) {
        HxButton button = buttons[index];
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // The row stays GONE until the first button is set, so a dialog without buttons has no
        // bottom gap.
        buttonLayout.setVisibility(View.VISIBLE);
        // Each call replaces the button's previous listener; when a listener is given, the dialog
        // stays open unless the listener dismisses it.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    dismiss();
                } else {
                    // The listener gets this wrapper, not the framework Dialog.
                    listener.onClick(HxDialog.this, view);
                }
            }
        });
        return this;
    }

    public HxDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Shows the stack trace of e in a dialog. Safe to call from any thread.
     */
    public static void printf(final Context context, final Throwable e) {
        // Returns silently when either argument is null.
        if (context == null || e == null) return;
        StringWriter writer = new StringWriter();
        // The trace is captured on the caller's thread; only building and showing the dialog is
        // posted.
        e.printStackTrace(new PrintWriter(writer));
        final String trace = writer.toString();
        // Posting makes worker-thread calls work; even a main-thread caller sees the dialog only
        // after the current message finishes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The context is used only when the post runs, so it must still be able to show a
                // window then.
                from(context).setTitle(e.getClass().getSimpleName()).setContent(trace).setButton1("关闭").show();
            }
        });
    }

    /**
     * Callback for buttons set with a listener; receives this wrapper and the clicked button view.
     */
    public interface OnClickListener {
        public void onClick(HxDialog dialog, View view);
    }
}
