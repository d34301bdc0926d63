/*
 * A color-picker page that keeps one ARGB color in step across a preview swatch, hex and decimal
 * text fields, four 0–255 channel bars with matching number fields, and a picker dialog. onCreate
 * builds the whole view tree in code and only then attaches the listeners. The four SeekBar
 * positions hold the color, and getColor reads it back from them. The text listeners parse their
 * input, move the bars through setProgress, copy the value into the other fields with
 * setTextNoEvent, and repaint the swatch through update. setColor does the same for a whole color;
 * the dialog's OK button and state restore both use it, and onSaveData stores the packed int.
 */
package com.welvaria.pack.page;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvaria.R;
import com.welvaria.app.App;
import com.welvaria.box.api.AppRes;
import com.welvaria.page.page.HxPage;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.text.TextUtils;
import com.welvaria.util.view.attribute.textview.TextViewAttrTool;
import com.welvaria.widget.button.HxButton;
import com.welvaria.widget.dialog.HxColorPickerDialog;
import com.welvaria.widget.layout.HxItemLayout;
import com.welvaria.widget.text.HxEditText;

import java.util.HashMap;
import java.util.Map;

public class ColorPickerPage extends HxPage {

    /**
     * Each bar's change listener is stored here so setProgress can detach it while moving the bar
     * and then reattach the same object. A bar missing from this map would be left with no
     * listener after setProgress.
     */
    private Map<SeekBar, SeekBar.OnSeekBarChangeListener> listeners = new HashMap<>();

    /**
     * Hex and decimal views of the same packed ARGB value. Each row pairs its field with a copy
     * button.
     */
    public HxEditText edit_color_hex;
    public HxButton button_copy_hex;
    public HxEditText edit_color_int;
    public HxButton button_copy_int;

    /**
     * The alpha bar runs 0..255 and starts at 255, so the page opens on opaque black, which
     * matches the default text of each field.
     */
    public SeekBar seek_alpha;
    public HxEditText edit_alpha;

    public SeekBar seek_red;
    public HxEditText edit_red;

    public SeekBar seek_green;
    public HxEditText edit_green;

    public SeekBar seek_blue;
    public HxEditText edit_blue;

    public TextView button_select_color;

    /**
     * Two stacked layers in the preview box: the background pattern shows through wherever the
     * foreground ColorDrawable is translucent.
     */
    public ImageView img_foreground, img_background;

    @Override
    public void onCreate() {
        super.onCreate();
        setTitle(App.langs.get("color_picker"));

        // One 8dp gap, converted to pixels once and reused for most margins below.
        final int padding = dip2px(8);

        LinearLayout content = new LinearLayout(getContext());

        {
            content.setOrientation(LinearLayout.VERTICAL);

            {
                HxItemLayout container = new HxItemLayout(getContext());
                // Fixed 100dp-high preview box with the 8dp gap on all four sides.
                ViewGroup.MarginLayoutParams layoutParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(100));
                layoutParams.setMargins(padding, padding, padding, padding);
                container.setPadding(1, 1, 1, 1);
                content.addView(container);
                container.setLayoutParams(layoutParams);

                // 背景（透明框设置）
                img_background = new ImageView(getContext());
                // Added first, so it draws beneath the color layer added next.
                container.addView(img_background, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                img_background.setScaleType(ImageView.ScaleType.FIT_XY);
                img_background.setImageDrawable(getDrawable(R.drawable.alpha_bottom_drawable_20x));


                // 颜色显示（最上层）
                img_foreground = new ImageView(getContext());
                // Added second, so it draws on top. It starts as opaque black to match the initial
                // bar positions.
                container.addView(img_foreground, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                img_foreground.setImageDrawable(new ColorDrawable(Color.BLACK));
            }

            {
                LinearLayout container_hex = new LinearLayout(getContext());
                ViewGroup.MarginLayoutParams layoutParams =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, padding, 0, 0);
                content.addView(container_hex);
                container_hex.setLayoutParams(layoutParams);

                {
                    TextView label = new TextView(getContext());
                    container_hex.addView(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    new TextViewAttrTool(label)
                            .text("十六进制")
                            .textSize(12)
                            .textColor(ColorUtils.getTextColorHint(getContext()));
                }


                // 颜色编辑（十六进制）
                edit_color_hex = new HxEditText(getContext());
                {
                    // A MATCH_PARENT width with weight 1 lets the field take the space left after
                    // the label and the fixed 60dp copy button.
                    layoutParams =
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, dip2px(44), 1f);
                    layoutParams.setMargins(padding, 0, padding, 0);
                    container_hex.addView(edit_color_hex);
                    edit_color_hex.setLayoutParams(layoutParams);

                    // Color.BLACK formatted as #%08x; the decimal field starts on the same value.
                    edit_color_hex.setText("#ff000000");
                    edit_color_hex.setSingleLine(true);
                }

                // 复制按钮
                button_copy_hex = new HxButton(getContext());
                {
                    layoutParams =
                            new LinearLayout.LayoutParams(dip2px(60), dip2px(44));
                    layoutParams.setMargins(0, 0, padding, 0);
                    container_hex.addView(button_copy_hex);
                    button_copy_hex.setLayoutParams(layoutParams);

                    button_copy_hex.setText(android.R.string.copy);
                }
            }

            {
                LinearLayout container_int = new LinearLayout(getContext());
                ViewGroup.MarginLayoutParams layoutParams =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, padding, 0, 0);
                content.addView(container_int);
                container_int.setLayoutParams(layoutParams);

                {
                    TextView label = new TextView(getContext());
                    container_int.addView(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    new TextViewAttrTool(label)
                            .text("十进制")
                            .textSize(12)
                            .textColor(ColorUtils.getTextColorHint(getContext()));
                }


                // 颜色编辑（十进制）
                edit_color_int = new HxEditText(getContext());
                {
                    layoutParams =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(44), 1f);
                    layoutParams.setMargins(padding, 0, padding, 0);
                    container_int.addView(edit_color_int);
                    edit_color_int.setLayoutParams(layoutParams);

                    // 0xff000000 read as a signed 32-bit int is negative because the alpha byte's
                    // top bit is set, so opaque black is -16777216.
                    edit_color_int.setText("-16777216");
                    edit_color_int.setSingleLine(true);
                }

                // 复制按钮
                button_copy_int = new HxButton(getContext());
                {
                    layoutParams =
                            new LinearLayout.LayoutParams(dip2px(60), dip2px(44));
                    layoutParams.setMargins(0, 0, padding, 0);
                    container_int.addView(button_copy_int);
                    button_copy_int.setLayoutParams(layoutParams);

                    button_copy_int.setText(android.R.string.copy);
                }
            }

            {
                LinearLayout container = new LinearLayout(getContext());
                ViewGroup.MarginLayoutParams layoutParams =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                // A larger 16dp gap separates the channel rows from the hex and decimal rows.
                layoutParams.setMargins(0, dip2px(16), 0, 0);
                content.addView(container);
                container.setLayoutParams(layoutParams);

                {
                    TextView label = new TextView(getContext());
                    container.addView(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    new TextViewAttrTool(label)
                            .text(getString(R.string.alpha))
                            .textSize(12)
                            .textColor(ColorUtils.getTextColorHint(getContext()));
                }


                // 颜色条
                {
                    // 透明度
                    layoutParams =
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    // The weighted bar fills the row between the label and the fixed 60dp number
                    // field.
                    layoutParams.setMargins(padding, 0, 0, 0);
                    seek_alpha = new SeekBar(getContext());
                    container.addView(seek_alpha);
                    // Centers the label, bar and field vertically within the row.
                    container.setGravity(Gravity.CENTER_VERTICAL);
                    seek_alpha.setLayoutParams(layoutParams);

                    // A 0..255 range covers exactly one 8-bit channel, so getColor can pass
                    // progress straight to Color.argb.
                    seek_alpha.setMax(255);
                    // Set before any listener exists, so no callback runs here.
                    seek_alpha.setProgress(255);
                }

                // 颜色值
                edit_alpha = new HxEditText(getContext());
                {
                    // 透明度
                    layoutParams =
                            new LinearLayout.LayoutParams(dip2px(60), dip2px(44));
                    layoutParams.setMargins(padding, 0, padding, 0);
                    container.addView(edit_alpha);
                    edit_alpha.setLayoutParams(layoutParams);

                    edit_alpha.setText("255");
                    edit_alpha.setSingleLine(true);
                }


            }

            {
                LinearLayout container = new LinearLayout(getContext());
                ViewGroup.MarginLayoutParams layoutParams =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, padding, 0, 0);
                content.addView(container);
                container.setLayoutParams(layoutParams);

                {
                    TextView label = new TextView(getContext());
                    container.addView(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    new TextViewAttrTool(label)
                            .text("红色值")
                            .textSize(12)
                            .textColor(ColorUtils.getTextColorHint(getContext()));
                }


                // 颜色条
                {
                    // 红色
                    layoutParams =
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    layoutParams.setMargins(padding, 0, 0, 0);
                    seek_red = new SeekBar(getContext());
                    container.addView(seek_red);
                    container.setGravity(Gravity.CENTER_VERTICAL);
                    seek_red.setLayoutParams(layoutParams);

                    // Red, green and blue keep the default progress of 0, which with alpha 255
                    // gives opaque black.
                    seek_red.setMax(255);
                }

                // 颜色值
                edit_red = new HxEditText(getContext());
                {
                    // 红色
                    layoutParams =
                            new LinearLayout.LayoutParams(dip2px(60), dip2px(44));
                    layoutParams.setMargins(padding, 0, padding, 0);
                    container.addView(edit_red);
                    edit_red.setLayoutParams(layoutParams);

                    edit_red.setText("0");
                    edit_red.setSingleLine(true);
                }


            }

            {
                LinearLayout container = new LinearLayout(getContext());
                ViewGroup.MarginLayoutParams layoutParams =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, padding, 0, 0);
                content.addView(container);
                container.setLayoutParams(layoutParams);

                {
                    TextView label = new TextView(getContext());
                    container.addView(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    new TextViewAttrTool(label)
                            .text("绿色值")
                            .textSize(12)
                            .textColor(ColorUtils.getTextColorHint(getContext()));
                }


                // 颜色条
                {
                    // 绿色
                    layoutParams =
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    layoutParams.setMargins(padding, 0, 0, 0);
                    seek_green = new SeekBar(getContext());
                    container.addView(seek_green);
                    container.setGravity(Gravity.CENTER_VERTICAL);
                    seek_green.setLayoutParams(layoutParams);

                    seek_green.setMax(255);
                }

                // 颜色值
                edit_green = new HxEditText(getContext());
                {
                    // 绿色
                    layoutParams =
                            new LinearLayout.LayoutParams(
                                    dip2px(60), dip2px(44));
                    layoutParams.setMargins(padding, 0, padding, 0);
                    container.addView(edit_green);
                    edit_green.setLayoutParams(layoutParams);

                    edit_green.setText("0");
                    edit_green.setSingleLine(true);
                }


            }

            {
                LinearLayout container = new LinearLayout(getContext());
                ViewGroup.MarginLayoutParams layoutParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, padding, 0, 0);
                content.addView(container);
                container.setLayoutParams(layoutParams);

                {
                    TextView label = new TextView(getContext());
                    container.addView(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    new TextViewAttrTool(label)
                            .text("蓝色值")
                            .textSize(12)
                            .textColor(ColorUtils.getTextColorHint(getContext()));
                }


                // 颜色条
                {
                    // 蓝色
                    layoutParams =
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    layoutParams.setMargins(padding, 0, 0, 0);
                    seek_blue = new SeekBar(getContext());
                    container.addView(seek_blue);
                    container.setGravity(Gravity.CENTER_VERTICAL);
                    seek_blue.setLayoutParams(layoutParams);

                    seek_blue.setMax(255);
                }

                // 颜色值
                edit_blue = new HxEditText(getContext());
                {
                    // 蓝色
                    layoutParams =
                            new LinearLayout.LayoutParams(
                                    dip2px(60), dip2px(44));
                    layoutParams.setMargins(padding, 0, padding, 0);
                    container.addView(edit_blue);
                    edit_blue.setLayoutParams(layoutParams);

                    edit_blue.setText("0");
                    edit_blue.setSingleLine(true);
                }


            }

            {
                button_select_color = new TextView(getContext());

                {
                    ViewGroup.MarginLayoutParams layoutParams =
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, dip2px(40));
                    content.addView(button_select_color, layoutParams);
                }

                new TextViewAttrTool(button_select_color)
                        .waterRippleBackground(true)
                        .click(() -> {
                            // Seeds the dialog with the color the bars currently hold.
                            int color = getColor();
                            new HxColorPickerDialog(getContext())
                                    .setTitle(getString(R.string.select_color))
                                    .setColor(color)
                                    .setButton1(AppRes.getString("ok"), (dialog, button) -> {
                                        // OK reads the dialog's chosen color, closes the dialog,
                                        // then pushes that color into every control through
                                        // setColor.
                                        int selected = ((HxColorPickerDialog) dialog).getColor();
                                        dialog.dismiss();
                                        setColor(selected);
                                    })
                                    .setButton2(AppRes.getString("cancel"))
                                    .show();
                        })
                        .marginTopDP(8)
                        .gravity(Gravity.CENTER)
                        .text(getString(R.string.select_color))
                        .textSize(15)
                        .textColor(ColorUtils.getColorPrimary(getContext()));
            }
        }

        setContentView(content);


        // 事件
        // 透明度滑块变化
        SeekBar.OnSeekBarChangeListener onAlphaSeekBarChangeListener =
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Mirrors the bar into its number field, then rebuilds the color from this
                        // progress and the other three bars' current positions.
                        edit_alpha.setTextNoEvent(progress + "");

                        int a = progress;
                        int r = seek_red.getProgress();
                        int g = seek_green.getProgress();
                        int b = seek_blue.getProgress();
                        // Color.argb packs the channels as 0xAARRGGBB. For example, a=128, r=255,
                        // g=0, b=0 gives 0x80ff0000, shown as #80ff0000 and as -2130771968.
                        int color = Color.argb(a, r, g, b);

                        // %08x prints the int as unsigned hex padded to eight digits, so the alpha
                        // byte is always present even when it is 00.
                        edit_color_hex.setTextNoEvent(String.format("#%08x", color));
                        edit_color_int.setTextNoEvent(color + "");

                        update(a, r, g, b);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                };
        // Registered in the map before it is attached, so setProgress can restore it later.
        listeners.put(seek_alpha, onAlphaSeekBarChangeListener);
        seek_alpha.setOnSeekBarChangeListener(onAlphaSeekBarChangeListener);

        // 透明度文字变化
        edit_alpha.setOnTextChangedListener(new HxEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(HxEditText view, String text) {
                try {
                    // Empty or non-numeric text throws NumberFormatException, which is caught
                    // below, so the bars and other fields stay as they were while the user edits.
                    int a = Integer.parseInt(text);
                    // Clamps into 0..255 and moves the bar without its listener, so this field's
                    // own text is not rewritten. Typing 300 puts the bar at 255 but leaves 300 on
                    // screen.
                    setProgress(seek_alpha, a);
                    // 使用限制在 0..255 内的值
                    a = seek_alpha.getProgress();

                    int r = seek_red.getProgress();
                    int g = seek_green.getProgress();
                    int b = seek_blue.getProgress();
                    int color = Color.argb(a, r, g, b);

                    edit_color_hex.setTextNoEvent(String.format("#%08x", color));
                    edit_color_int.setTextNoEvent(color + "");

                    update(a, r, g, b);
                } catch (Throwable e) {
                }
            }
        });

        // 红色滑块变化
        SeekBar.OnSeekBarChangeListener onRedSeekBarChangeListener =
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Same flow as the alpha bar, with progress filling the red slot.
                        edit_red.setTextNoEvent(progress + "");

                        int a = seek_alpha.getProgress();
                        int r = progress;
                        int g = seek_green.getProgress();
                        int b = seek_blue.getProgress();
                        int color = Color.argb(a, r, g, b);

                        edit_color_hex.setTextNoEvent(String.format("#%08x", color));
                        edit_color_int.setTextNoEvent(color + "");

                        update(a, r, g, b);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                };
        listeners.put(seek_red, onRedSeekBarChangeListener);
        seek_red.setOnSeekBarChangeListener(onRedSeekBarChangeListener);

        // 红色文字变化
        edit_red.setOnTextChangedListener(new HxEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(HxEditText view, String text) {
                try {
                    // Same parse, clamp and rebuild as the alpha field. For example, -5 moves the
                    // red bar to 0.
                    int r = Integer.parseInt(text);
                    setProgress(seek_red, r);
                    r = seek_red.getProgress();

                    int a = seek_alpha.getProgress();
                    int g = seek_green.getProgress();
                    int b = seek_blue.getProgress();
                    int color = Color.argb(a, r, g, b);

                    edit_color_hex.setTextNoEvent(String.format("#%08x", color));
                    edit_color_int.setTextNoEvent(color + "");

                    update(a, r, g, b);
                } catch (Throwable e) {
                }
            }
        });

        // 绿色滑块变化
        SeekBar.OnSeekBarChangeListener onGreenSeekBarChangeListener =
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Same flow as the alpha bar, with progress filling the green slot.
                        edit_green.setTextNoEvent(progress + "");

                        int a = seek_alpha.getProgress();
                        int r = seek_red.getProgress();
                        int g = progress;
                        int b = seek_blue.getProgress();
                        int color = Color.argb(a, r, g, b);

                        edit_color_hex.setTextNoEvent(String.format("#%08x", color));
                        edit_color_int.setTextNoEvent(color + "");

                        update(a, r, g, b);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                };
        listeners.put(seek_green, onGreenSeekBarChangeListener);
        seek_green.setOnSeekBarChangeListener(onGreenSeekBarChangeListener);

        // 绿色文字变化
        edit_green.setOnTextChangedListener(new HxEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(HxEditText view, String text) {
                try {
                    // Same parse, clamp and rebuild as the alpha field, for the green channel.
                    int g = Integer.parseInt(text);
                    setProgress(seek_green, g);
                    g = seek_green.getProgress();

                    int a = seek_alpha.getProgress();
                    int r = seek_red.getProgress();
                    int b = seek_blue.getProgress();
                    int color = Color.argb(a, r, g, b);

                    edit_color_hex.setTextNoEvent(String.format("#%08x", color));
                    edit_color_int.setTextNoEvent(color + "");

                    update(a, r, g, b);
                } catch (Throwable e) {
                }
            }
        });

        // 蓝色滑块变化
        SeekBar.OnSeekBarChangeListener onBlueSeekBarChangeListener =
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Same flow as the alpha bar, with progress filling the blue slot.
                        edit_blue.setTextNoEvent(progress + "");

                        int a = seek_alpha.getProgress();
                        int r = seek_red.getProgress();
                        int g = seek_green.getProgress();
                        int b = progress;
                        int color = Color.argb(a, r, g, b);

                        edit_color_hex.setTextNoEvent(String.format("#%08x", color));
                        edit_color_int.setTextNoEvent(color + "");

                        update(a, r, g, b);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                };
        listeners.put(seek_blue, onBlueSeekBarChangeListener);
        seek_blue.setOnSeekBarChangeListener(onBlueSeekBarChangeListener);

        // 蓝色文字变化
        edit_blue.setOnTextChangedListener(new HxEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(HxEditText view, String text) {
                try {
                    // Same parse, clamp and rebuild as the alpha field, for the blue channel.
                    int b = Integer.parseInt(text);
                    setProgress(seek_blue, b);
                    b = seek_blue.getProgress();

                    int a = seek_alpha.getProgress();
                    int r = seek_red.getProgress();
                    int g = seek_green.getProgress();
                    int color = Color.argb(a, r, g, b);

                    edit_color_hex.setTextNoEvent(String.format("#%08x", color));
                    edit_color_int.setTextNoEvent(color + "");

                    update(a, r, g, b);
                } catch (Throwable e) {
                }
            }
        });


        // 复制按钮与颜色值输入
        button_copy_hex.setOnClickListener(view -> {
            // Copies the field's current text. That can be input that failed to parse, not
            // necessarily the color the bars hold.
            TextUtils.setCopyText(getContext(), edit_color_hex.getText().toString());
            postText(AppRes.getString("copy_succeeded"));
        });
        button_copy_int.setOnClickListener(view -> {
            TextUtils.setCopyText(getContext(), edit_color_int.getText().toString());
            postText(AppRes.getString("copy_succeeded"));
        });

        edit_color_hex.setOnTextChangedListener(new HxEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(HxEditText view, String text) {
                try {
                    int color = Color.parseColor(text);
                } catch (Throwable e) {
                }
            }
        });

        // Color.parseColor accepts #RRGGBB (alpha taken as 255), #AARRGGBB or a color name, and
        // throws IllegalArgumentException otherwise. That exception is swallowed, so half-typed
        // input changes nothing.
        edit_color_hex.setOnTextChangedListener(new HxEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(HxEditText view, String text) {
                try {
                    int color = Color.parseColor(text);

                    // For example, #80ff0000 splits into a=128, r=255, g=0, b=0.
                    int a = Color.alpha(color);
                    int r = Color.red(color);
                    int g = Color.green(color);
                    int b = Color.blue(color);

                    // The bars move with their listeners detached, so the field being typed in
                    // is not rewritten.
                    setProgress(seek_alpha, a);
                    setProgress(seek_red, r);
                    setProgress(seek_green, g);
                    setProgress(seek_blue, b);

                    // The channel fields and the decimal field are rewritten, but the hex field
                    // being typed in keeps its text.
                    edit_alpha.setTextNoEvent("" + a);
                    edit_red.setTextNoEvent("" + r);
                    edit_green.setTextNoEvent("" + g);
                    edit_blue.setTextNoEvent("" + b);

                    edit_color_int.setTextNoEvent("" + color);

                    update(a, r, g, b);
                } catch (Throwable e) {
                }
            }
        });

        edit_color_int.setOnTextChangedListener(new HxEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(HxEditText view, String text) {
                try {
                    // Any int is a valid packed color. Text that is not a number or falls outside
                    // the int range throws and is ignored. For example, -16777216 splits into
                    // a=255, r=g=b=0.
                    int color = Integer.parseInt(text);

                    // Color.alpha takes the top byte, so any negative int yields an alpha of 128
                    // or more.
                    int a = Color.alpha(color);
                    int r = Color.red(color);
                    int g = Color.green(color);
                    int b = Color.blue(color);

                    // Each component is already within 0..255, so setProgress's clamp leaves these
                    // values unchanged.
                    setProgress(seek_alpha, a);
                    setProgress(seek_red, r);
                    setProgress(seek_green, g);
                    setProgress(seek_blue, b);

                    edit_alpha.setTextNoEvent("" + a);
                    edit_red.setTextNoEvent("" + r);
                    edit_green.setTextNoEvent("" + g);
                    edit_blue.setTextNoEvent("" + b);

                    // The hex field is refreshed in the same eight-digit form the bar listeners
                    // use; the decimal field being typed in keeps its text.
                    edit_color_hex.setTextNoEvent(String.format("#%08x", color));

                    update(a, r, g, b);
                } catch (Throwable e) {
                }
            }
        });
    }

    @Override
    public void onSaveData(Map<String, Object> map) {
        map.put("color", getColor());
    }

    @Override
    public void onRestoreData(Map<String, Object> map) {
        // The cast unboxes the stored Integer, and setColor then rebuilds the bars, fields and
        // preview from it.
        int color = (int) map.get("color");
        setColor(color);
    }

    /**
     * Splits the color into channels, pushes them into the bars, the channel fields, and the hex
     * and decimal fields, then repaints. The bars move here with their listeners still attached,
     * so a bar whose value changes runs its listener, which writes fields from a partly updated
     * set of bars. The explicit writes below run last, so each field ends up matching the final
     * color.
     */
    public void setColor(int color) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        seek_alpha.setProgress(a, true);
        seek_red.setProgress(r, true);
        seek_green.setProgress(g, false);
        seek_blue.setProgress(b, false);

        edit_alpha.setTextNoEvent("" + a);
        edit_red.setTextNoEvent("" + r);
        edit_green.setTextNoEvent("" + g);
        edit_blue.setTextNoEvent("" + b);

        edit_color_hex.setTextNoEvent(String.format("#%08x", color));
        edit_color_int.setTextNoEvent(color + "");

        // The no-argument update re-reads the color from the bars, so the preview matches what
        // getColor returns.
        update();
    }

    /**
     * Recomputes the color from the bar positions and splits it into channels for update(a, r, g,
     * b).
     */
    public void update() {
        int color = getColor();
        update(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
    }

    public void update(int a, int r, int g, int b) {
        // Replaces the foreground drawable with a new ColorDrawable on each call; the pattern
        // layer beneath shows through translucent values.
        img_foreground.setImageDrawable(new ColorDrawable(Color.argb(a, r, g, b)));
    }

    /**
     * The four bars are where the current color lives. SeekBar keeps progress within 0..max, and
     * each max here is 255, so each argument is a valid channel.
     */
    public int getColor() {
        return Color.argb(
                seek_alpha.getProgress(),
                seek_red.getProgress(),
                seek_green.getProgress(),
                seek_blue.getProgress());
    }

    /**
     * Clamps to 0..255 (300 becomes 255 and -7 becomes 0), then moves the bar with its listener
     * set to null and reattaches the one stored in listeners. The bar's change callback therefore
     * does not run for this move, and the caller decides which fields to rewrite.
     */
    public void setProgress(SeekBar seekBar, int progress) {
        if (progress < 0) progress = 0;
        if (progress > 255) progress = 255;
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(progress, true);
        seekBar.setOnSeekBarChangeListener(listeners.get(seekBar));
    }
}
