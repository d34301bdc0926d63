/*
 * Base class that every functionality pack's main class extends; PackManager instantiates it
 * through a public no-argument constructor. Only onCreate must be implemented, and every other
 * hook returns empty defaults.
 */
package com.welvaria.box.api;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.welvaria.box.api.setting.BaseSettingManager;

public abstract class BasePack {

    public abstract void onCreate(Context context);

    public void onInstall() { }

    public void onUninstall() { }

    public String getPackName() {
        return "";
    }

    public String getPackDescription() {
        return "";
    }

    public Drawable getPackIcon() {
        return null;
    }

    public String getPackAuthor() {
        return "";
    }

    public BaseSettingManager getSettingManager() {
        return null;
    }

}
