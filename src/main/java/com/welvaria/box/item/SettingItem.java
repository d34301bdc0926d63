/*
 * Defines a left-page settings entry that reuses the setting drawable; a click opens an
 * HxSettingPage built around the shared App.settingManager.
 */
package com.welvaria.box.item;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.welvaria.app.App;
import com.welvaria.box.R;
import com.welvaria.box.api.component.BaseComponent;
import com.welvaria.box.pages.HxSettingPage;

public class SettingItem extends BaseComponent{
	
	@Override
	public String getTitle() {
		return getResources().getString(R.string.settings);
	}
	
	@Override
	public Drawable getIcon() {
		return getResources().getDrawable(R.drawable.setting);
	}
	
	@Override
	public void onClick(View v) {
		// App.settingManager is read at click time, so the page gets whatever manager is set then.
		getPage().startPage(new HxSettingPage(App.settingManager));
	}
	
	@Override
	public String getIdentifier() {
		return IDENTIFIER_LEFT_PAGE;
	}
}
