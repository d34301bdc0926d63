/*
 * Builds HxDialog content of a 48dp preview inside an HxItemLayout frame, followed by four rows,
 * each a channel label, a SeekBar and its numeric value. The bars are the only store of the color:
 * getColor reads them back into an ARGB int and setColor writes the four channels into them. Every
 * progress change, from the user or from setColor, calls refresh, which rewrites the value labels
 * and repaints the preview.
 */
package com.welvaria.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.widget.layout.HxItemLayout;

/**
 * HxDialog with an ARGB color picker: a preview and one 0..255 bar per channel.
 */
public class HxColorPickerDialog extends HxDialog {

    private View preview;
    // Alpha, red, green, blue.
    private SeekBar[] bars = new SeekBar[4];
    private TextView[] values = new TextView[4];

    public HxColorPickerDialog(Context context) {
        super(context);
        int dp = ViewUtils.dip2px(context, 8);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        HxItemLayout frame = new HxItemLayout(context);
        // The 1px padding insets the preview by one pixel on every side of the frame.
        frame.setPadding(1, 1, 1, 1);
        preview = new View(context);
        frame.addView(preview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dip2px(context, 48));
        params.bottomMargin = dp;
        layout.addView(frame, params);
        String[] names = {"A", "R", "G", "B"};
        // Index i ties names, bars and values together; the order A, R, G, B must match setColor
        // and getColor.
        for (int i = 0; i < 4; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = new TextView(context);
            name.setText(names[i]);
            name.setTextColor(ColorUtils.getTextColorHint(context));
            row.addView(name, new LinearLayout.LayoutParams(ViewUtils.dip2px(context, 20), ViewGroup.LayoutParams.WRAP_CONTENT));
            bars[i] = new SeekBar(context);
            // With the default minimum of 0, each bar's progress is one 8-bit channel value.
            bars[i].setMax(255);
            row.addView(bars[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            values[i] = new TextView(context);
            values[i].setGravity(Gravity.END);
            values[i].setTextColor(ColorUtils.getTextColorPrimary(context));
            row.addView(values[i], new LinearLayout.LayoutParams(ViewUtils.dip2px(context, 36), ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dip2px(context, 40)));
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Also fires for setProgress calls, so setColor updates labels and preview
                    // without calling refresh itself.
                    refresh();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        setContent(layout);
        // Shows the starting state: all bars at 0, so labels read 0 and the preview is fully
        // transparent.
        refresh();
    }

    @Override
    public HxColorPickerDialog setTitle(CharSequence title) {
        // Narrows the return type so a chain can continue with setColor.
        super.setTitle(title);
        return this;
    }

    public HxColorPickerDialog setColor(int color) {
        // Channels are written one by one and refresh runs after each bar that changes, so only
        // the last refresh reflects the whole color.
        bars[0].setProgress(Color.alpha(color));
        bars[1].setProgress(Color.red(color));
        bars[2].setProgress(Color.green(color));
        bars[3].setProgress(Color.blue(color));
        return this;
    }

    public int getColor() {
        // For example, bars 255, 255, 0, 0 give 0xFFFF0000, opaque red.
        return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
    }

    private void refresh() {
        for (int i = 0; i < 4; i++) {
            values[i].setText(String.valueOf(bars[i].getProgress()));
        }
        preview.setBackgroundColor(getColor());
    }
}
