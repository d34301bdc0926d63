package com.welvaria.page.base;

import android.content.Context;
import android.content.Intent;

/**
 * Navigation contract that BasePage delegates to through its static pageManager. It starts pages
 * with or without a request code, ends a page with or without a result, ends everything, and looks
 * a page up by String id.
 */
public interface BasePageManager {
	public void startPage(Context context,BasePage page,Intent intent);
	public void startPageForResult(Context context,BasePage page,Intent intent,int requestCode);
	public void endPage(BasePage page);
	public void endPage(BasePage page,int resultCode,Intent data);
	public void end();
	public BasePage getPage(String id);
}
