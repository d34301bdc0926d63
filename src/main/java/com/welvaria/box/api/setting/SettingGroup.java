/*
 * Contract for a titled group of setting rows: text rows with a click listener, switch rows with
 * an initial state and a change listener, switch rows tied to a manager and its key, or any view.
 */
package com.welvaria.box.api.setting;

import android.content.Context;
import android.view.View;

import com.welvaria.widget.item.HxSwitchButtonItem;
import com.welvaria.widget.item.HxTextItemView;

public interface SettingGroup {
    Context getContext();

    HxTextItemView addItem(String key, String summary, View.OnClickListener listener);
    HxSwitchButtonItem addItem(String key, String summary, boolean isOpening,
                               HxSwitchButtonItem.OnCheckChangeListener listener);
    HxSwitchButtonItem addSwitchItem(String key, String summary, BaseSettingManager manager,
                                     String settingKey);
    void addView(View view);
    String getTitle();
}
