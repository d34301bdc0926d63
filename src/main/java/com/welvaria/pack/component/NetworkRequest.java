package com.welvaria.pack.component;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.welvaria.R;
import com.welvaria.app.App;
import com.welvaria.box.api.component.BaseComponent;
import com.welvaria.pack.page.NetworkRequestPage;

/**
 * Network-request component: localized title and description from App.langs under
 * "network_request" keys, a bundled icon, and a click that opens NetworkRequestPage. getIdentifier
 * and getType are left to BaseComponent's defaults.
 */
public class NetworkRequest extends BaseComponent {
    @Override
    public String getTitle() {
        return App.langs.get("network_request");
    }

    @Override
    public String getDescription() {
        return App.langs.get("network_request_description");
    }

    @Override
    public Drawable getIcon() {
        return getResources().getDrawable(R.drawable.cic_network_request);
    }

    @Override
    public void onClick(View v) {
        getPage().startPage(new NetworkRequestPage());
    }
}
