/*
 * Callback that BasePage.onActivityResult calls for a registered request code.
 */
package com.welvaria.page.base;

import android.content.Intent;

public interface BaseIntentHandler{
	public void onResult(int requestCode,int resultCode,Intent data);
}
