/*
 * Contract for the settings screen given to a BaseSettingManager: it creates groups by title and
 * starts intents, optionally for a result.
 */
package com.welvaria.box.api.setting;

import android.content.Context;
import android.content.Intent;

import com.welvaria.page.page.HxPage;

public interface SettingPage {
    Context getContext();

    HxPage getPage();

    SettingGroup registrationSettingsGroup(String title);

    void startIntent(Intent intent);

    void startIntentForResult(Intent intent, int requestCode);
}
