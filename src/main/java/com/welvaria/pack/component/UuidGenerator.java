/*
 * UUID-generator component: localized title and description from App.langs under "uuid_generator"
 * keys, a bundled icon, and a click that opens UuidGeneratorPage.
 */
package com.welvaria.pack.component;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.welvaria.R;
import com.welvaria.app.App;
import com.welvaria.box.api.component.BaseComponent;
import com.welvaria.pack.page.UuidGeneratorPage;

public class UuidGenerator extends BaseComponent {
    @Override
    public String getDescription() {
        return App.langs.get("uuid_generator_description");
    }

    @Override
    public Drawable getIcon() {
        return getResources().getDrawable(R.drawable.cic_uuid_generator);
    }

    @Override
    public String getTitle() {
        return App.langs.get("uuid_generator");
    }

    @Override
    public void onClick(View v) {
        getPage().startPage(new UuidGeneratorPage());
    }

    @Override
    public String getIdentifier() {
        // Same IDENTIFIER_HOME constant that AppManager reports.
        return IDENTIFIER_HOME;
    }

    @Override
    public int[] getType() {
        // Tagged with TYPE_TEXT only, unlike TextEditor, which also adds TYPE_CODE.
        return new int[]{TYPE_TEXT};
    }
}
