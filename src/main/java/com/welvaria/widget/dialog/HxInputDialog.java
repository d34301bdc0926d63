/*
 * Wraps an HxDialog whose content is one HxTextInputItemView, and exposes the dialog's title, show
 * and dismiss alongside the input's title and text. Each method delegates to one of the two views
 * and returns this for chaining, except getText and getEditor. Button 1 listeners are adapted so
 * they receive this wrapper instead of the inner HxDialog.
 */
package com.welvaria.widget.dialog;

import android.content.Context;
import android.view.View;

import com.welvaria.widget.text.HxTextInputItemView;

/**
 * Dialog holding one HxTextInputItemView. Its buttons pass this dialog to their listener, so it
 * wraps an HxDialog rather than extending it (a lambda would fit both listener types).
 */
public class HxInputDialog {

    private HxDialog dialog;
    private HxTextInputItemView editor;

    public HxInputDialog(Context context) {
        dialog = HxDialog.from(context);
        editor = new HxTextInputItemView(context);
        // The editor becomes the dialog body here, so every later call on the editor changes what
        // the dialog shows.
        dialog.setContent(editor);
    }

    public static HxInputDialog from(Context context) {
        return new HxInputDialog(context);
    }

    public HxInputDialog setTitle(CharSequence title) {
        dialog.setTitle(title);
        return this;
    }

    public HxInputDialog setInputTitle(CharSequence title) {
        editor.setTitle(title);
        return this;
    }

    public HxInputDialog setText(CharSequence text) {
        editor.setText(text);
        return this;
    }

    public String getText() {
        return editor.getText();
    }

    public HxTextInputItemView getEditor() {
        return editor;
    }

    public HxInputDialog setButton1(CharSequence text, final OnClickListener listener) {
        // The listener passed in must not be null; it is dereferenced on each click.
        dialog.setButton1(text, new HxDialog.OnClickListener() {
            @Override
            public void onClick(HxDialog d, View view) {
                // The HxDialog argument is dropped and this wrapper passed instead, so the
                // listener can call getText or dismiss on it.
                listener.onClick(HxInputDialog.this, view);
            }
        });
        return this;
    }

    public HxInputDialog setButton2(CharSequence text) {
        dialog.setButton2(text);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface OnClickListener {
        public void onClick(HxInputDialog dialog, View view);
    }
}
