/*
 * Contract for a receiver of intents: isEnabled filters by action, categories and type, and
 * onReceivIntent handles an intent with a page.
 */
package com.welvaria.box.api.intent;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.welvaria.page.base.BasePage;

import java.util.Set;

public interface IntentReceiver {
    String getName();

    Drawable getIcon();

    boolean isEnabled(String action, Set<String> categories, String type);

    void onReceivIntent(BasePage page, Intent intent);
}
