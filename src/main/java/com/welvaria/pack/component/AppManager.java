/*
 * App-manager component: title and description come from the shared language pack's "app_manager"
 * keys, the icon is a bundled drawable, and a click starts an AppManagerPage on the hosting page.
 */
package com.welvaria.pack.component;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.welvaria.R;
import com.welvaria.app.App;
import com.welvaria.box.api.component.BaseComponent;
import com.welvaria.pack.page.AppManagerPage;

public class AppManager extends BaseComponent{


    @Override
    public Drawable getIcon() {
        return getResources().getDrawable(R.drawable.cic_app_manager);
    }

    @Override
    public String getTitle() {
        return App.langs.get("app_manager");
    }

    @Override
    public String getDescription() {
        return App.langs.get("app_manager_description");
    }

    @Override
    public void onClick(View v) {
        getPage().startPage(new AppManagerPage());
    }

    @Override
    public String getIdentifier() {
        // Reports the base class's IDENTIFIER_HOME constant; UuidGenerator returns the same one.
        return IDENTIFIER_HOME;
    }

    @Override
    public int[] getType() {
        // One-element array, so this component carries only TYPE_SYSTEM.
        return new int[]{TYPE_SYSTEM};
    }
}
