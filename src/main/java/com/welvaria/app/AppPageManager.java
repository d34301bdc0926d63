/*
 * Opens and closes pages by hosting each one in a BaseActivity, which it finds by the page id sent
 * as the "id" extra. BasePage.PAGES is the registry keyed by id, and BaseActivity.initPage looks
 * the page up again through getPage. Starting an id that is already registered keeps the
 * registered instance, not the one passed in: its data is saved into BaseActivity.datas, its old
 * activity is finished and detached, and the new host restores that data into the same instance.
 */
package com.welvaria.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welvaria.app.base.BaseActivity;
import com.welvaria.page.base.BasePage;
import com.welvaria.page.base.BasePageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppPageManager implements BasePageManager
{
	@Override
	public void startPage(Context context, BasePage page, Intent intent) {
		if (BasePage.PAGES.containsKey(page.getId()))
		{
			BasePage existing = BasePage.PAGES.get(page.getId());
			Map<String, Object> datas = new HashMap<String, Object>();
			existing.onSaveData(datas);
			BaseActivity.datas.put(existing, datas);
			Activity act = existing.getActivity();
			if (act != null)
				act.finish();
			existing.setActivity(null);
		}
		else
			BasePage.PAGES.put(page.getId(), page);
		intent.putExtra("id", page.getId());
		intent.setClass(context, BaseActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	public void startPageForResult(Context context, BasePage page,Intent intent,int requestCode) {
		if (BasePage.PAGES.containsKey(page.getId()))
		{
			BasePage existing = BasePage.PAGES.get(page.getId());
			Map<String, Object> datas = new HashMap<String, Object>();
			existing.onSaveData(datas);
			BaseActivity.datas.put(existing, datas);
			Activity act = existing.getActivity();
			if (act != null)
				act.finish();
			existing.setActivity(null);
		}
		else
			BasePage.PAGES.put(page.getId(), page);
		intent.putExtra("id", page.getId());
		// Same flow as startPage, except the context is cast to Activity, so a non-activity
		// context throws ClassCastException.
		intent.setClass(context, BaseActivity.class);
		((Activity)context).startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void endPage(BasePage page) {
		Activity act = page.getActivity();
		if (act != null)
			act.finish();
		// Removes the page from both the host map and the registry, so a later start with this id
		// registers a fresh instance.
		BaseActivity.activitys.remove(page);
		BasePage.PAGES.remove(page.getId());
	}
	
	@Override
	public void endPage(BasePage page, int resultCode, Intent intent) {
		Activity act = page.getActivity();
		if(act!=null){
			// The result is set before finish so that it reaches the caller of startPageForResult.
			act.setResult(resultCode, intent);
			act.finish();
		}
		// When act exists, its finish override removes the host-map entry.
		BasePage.PAGES.remove(page.getId());
	}
	
	@Override
	public void end() {
		//endPage removes entries from PAGES, so iterate over a copy
		for(Map.Entry<String, BasePage> entry:new ArrayList<>(BasePage.PAGES.entrySet()))
			endPage(entry.getValue());
	}
	
	@Override
	public BasePage getPage(String id) {
		// Returns null for an unknown id, which initPage treats as a missing page.
		return BasePage.PAGES.get(id);
	}
	
}
