/*
 * A horizontal row: a vertical pair of title and description TextViews on the left, a Switch on
 * the right. The switch's own change listener is the single place that notifies
 * OnCheckChangeListener. Row clicks, user toggles of the switch and setChecked all reach the
 * caller through it. The setters return this for chaining, and the listener may be left unset.
 */
package com.welvaria.widget.item;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;

/**
 * Row with a title, a description and a switch. Clicking anywhere on the row toggles the switch.
 */
public class HxSwitchButtonItem extends LinearLayout {

    private TextView titleView;
    private TextView descriptionView;
    private Switch switchView;
    private OnCheckChangeListener onCheckChangeListener;

    public HxSwitchButtonItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // These params are set on the row itself; a parent that adds it with its own params
        // replaces them.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int dp = ViewUtils.dip2px(context, 12);
        setPadding(dp, dp, dp, dp);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(15);
        titleView.setTextColor(ColorUtils.getTextColorPrimary(context));
        descriptionView = new TextView(context);
        descriptionView.setTextSize(12);
        descriptionView.setTextColor(ColorUtils.getTextColorHint(context));
        texts.addView(titleView);
        texts.addView(descriptionView);
        switchView = new Switch(context);
        // Zero width with weight 1 lets the text column take all the width the switch does not
        // use.
        addView(texts, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(switchView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The switch reports both its own toggles and those made through the row.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // The null check makes the listener optional. CompoundButton calls this only when
                // the checked state actually changes, so setChecked with the current value reports
                // nothing.
                if (onCheckChangeListener != null) {
                    onCheckChangeListener.onCheckChanged(HxSwitchButtonItem.this, isChecked);
                }
            }
        });
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle flips the switch, which fires the switch listener above, so a row click
                // is reported the same way as a direct tap.
                switchView.toggle();
            }
        });
        // The ripple is applied after the click listener is set, so presses on the row show
        // feedback.
        new ViewAttrTool(this).waterRippleBackground(true);
    }

    public HxSwitchButtonItem setTitle(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    public HxSwitchButtonItem setDescription(CharSequence description) {
        descriptionView.setText(description);
        return this;
    }

    /**
     * This goes through the switch, so a change of state also reaches the OnCheckChangeListener.
     */
    public HxSwitchButtonItem setChecked(boolean checked) {
        switchView.setChecked(checked);
        return this;
    }

    public HxSwitchButtonItem setOnCheckChangeListener(OnCheckChangeListener listener) {
        this.onCheckChangeListener = listener;
        return this;
    }

    public interface OnCheckChangeListener {
        public void onCheckChanged(HxSwitchButtonItem item, boolean isChecked);
    }
}
