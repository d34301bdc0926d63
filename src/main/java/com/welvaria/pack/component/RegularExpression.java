package com.welvaria.pack.component;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.welvaria.R;
import com.welvaria.app.App;
import com.welvaria.box.api.component.BaseComponent;
import com.welvaria.pack.page.RegularExpressionPage;

/**
 * Regular-expression component: localized title and description come from App.langs under "regex"
 * keys. A click starts RegularExpressionPage on the hosting page, and identifier and type come
 * from BaseComponent.
 */
public class RegularExpression extends BaseComponent {
    @Override
    public String getTitle() {
        return App.langs.get("regex");
    }

    @Override
    public Drawable getIcon() {
        return getResources().getDrawable(R.drawable.cic_regex);
    }

    @Override
    public String getDescription() {
        return App.langs.get("regex_description");
    }

    @Override
    public void onClick(View v) {
        getPage().startPage(new RegularExpressionPage());
    }
}
