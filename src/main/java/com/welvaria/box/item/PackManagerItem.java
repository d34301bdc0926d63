/*
 * Defines a left-page entry titled with the pack manager string and shown with the setting icon; a
 * click opens a PackManagerPage through the hosting page.
 */
package com.welvaria.box.item;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.welvaria.box.R;
import com.welvaria.box.api.component.BaseComponent;
import com.welvaria.box.pages.PackManagerPage;

public class PackManagerItem extends BaseComponent{

	@Override
	public String getTitle() {
		return getResources().getString(R.string.pack_manager);
	}
	
	@Override
	public Drawable getIcon() {
		return getResources().getDrawable(R.drawable.setting);
	}
	
	@Override
	public void onClick(View v) {
		// A new page object is built on every click.
		getPage().startPage(new PackManagerPage());
	}
	
	@Override
	public String getIdentifier() {
		return IDENTIFIER_LEFT_PAGE;
	}
}
