/*
 * Builds a settings screen for one BaseSettingManager. onCreate creates a vertical LinearLayout
 * and passes the page to the manager's onLoadSettings, which calls registrationSettingsGroup to
 * add one card per group and gets back an ItemView for adding rows. Switch rows made by
 * addSwitchItem read their start state with getBoolean and write each toggle back with put under
 * the same key. The page also forwards its intent launches, activity results and destruction to
 * the manager, so the manager sees the page from creation to exit.
 */
package com.welvaria.box.pages;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welvaria.box.R;
import com.welvaria.box.api.setting.BaseSettingManager;
import com.welvaria.box.api.setting.SettingGroup;
import com.welvaria.box.api.setting.SettingPage;
import com.welvaria.page.page.HxPage;
import com.welvaria.util.view.attribute.ViewAttrTool;
import com.welvaria.widget.card.HxCardItemView;
import com.welvaria.widget.item.HxSwitchButtonItem;
import com.welvaria.widget.item.HxTextItemView;

public class HxSettingPage extends HxPage implements SettingPage {

    /**
     * Holds the group cards in registration order; it is null until onCreate runs, so groups can
     * only be registered from onCreate onward.
     */
    public LinearLayout layout;
    public BaseSettingManager settingManager;

    public HxSettingPage(BaseSettingManager settingManager) {
        this.settingManager = settingManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setTitle(getString(R.string.settings));
        layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Must come after the layout exists and before setContentView, because the manager's
        // callbacks add cards straight into layout.
        settingManager.onLoadSettings(this);
        setContentView(layout);
    }

    @Override
    public SettingGroup registrationSettingsGroup(String name) {
        ItemView itemView = new ItemView(getContext());
        itemView.setTitle(name);
        layout.addView(itemView);
        // Applied after addView, once the card is a child of the layout: full width, height of its
        // content, 4 dp margins on every side.
        new ViewAttrTool(itemView).width(ViewGroup.LayoutParams.MATCH_PARENT).height(ViewGroup.LayoutParams.WRAP_CONTENT).marginsDP(4, 4, 4, 4);
        return itemView;
    }

    @Override
    public void onDestroy() {
        // The manager is told before super.onDestroy, so the page is still intact while the
        // manager handles the exit.
        settingManager.onExitSettingsPage(this);
        super.onDestroy();
    }

    @Override
    public void startIntent(Intent intent) {
        getContext().startActivity(intent);
    }

    @Override
    public void startIntentForResult(Intent intent, int code) {
        // Uses the activity rather than the context so a result comes back; it arrives in
        // onActivityResult below with the same code.
        getActivity().startActivityForResult(intent, code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the manager whatever the request code, so the manager must match
        // codes itself.
        settingManager.onResult(requestCode, resultCode, data);
    }

    @Override
    public HxPage getPage() {
        return this;
    }

    /**
     * One card that is both the visible group and the SettingGroup handle returned to the manager.
     */
    private static class ItemView extends HxCardItemView implements SettingGroup {

        public ItemView(Context context) {
            super(context);
        }

        @Override
        public HxSwitchButtonItem addSwitchItem(final String title, String description, final BaseSettingManager settingManager, final String key) {
            HxSwitchButtonItem itemView = new HxSwitchButtonItem(getContext());
            itemView.setTitle(title);
            itemView.setDescription(description);
            // The switch starts from the stored value, and the listener below stores every change
            // at once under the same key.
            itemView.setChecked(settingManager.getBoolean(key));
            itemView.setOnCheckChangeListener(new HxSwitchButtonItem.OnCheckChangeListener() {

                @Override
                public void onCheckChanged(HxSwitchButtonItem itemView, boolean isCheck) {
                    settingManager.put(key, isCheck);
                }
            });
            addView(itemView);
            return itemView;
        }

        @Override
        public HxTextItemView addItem(String name, String content, View.OnClickListener listener) {
            HxTextItemView itemView = new HxTextItemView(getContext());
            itemView.setTitle(name);
            itemView.setDescription(content);
            itemView.setOnClickListener(listener);
            addView(itemView);
            return itemView;
        }

        @Override
        public HxSwitchButtonItem addItem(String key, String name, boolean isCheck, HxSwitchButtonItem.OnCheckChangeListener listener) {
            HxSwitchButtonItem itemView = new HxSwitchButtonItem(getContext());
            itemView.setTitle(key);
            itemView.setDescription(name);
            itemView.setChecked(isCheck);
            itemView.setOnCheckChangeListener(listener);
            addView(itemView);
            return itemView;
        }
    }
}
