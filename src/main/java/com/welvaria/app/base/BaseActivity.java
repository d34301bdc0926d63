/*
 * A generic activity that hosts one BasePage, picked by the saved id or the "id" extra, and passes
 * lifecycle, key, menu, result and permission callbacks to it. Two static maps link pages to
 * activities: activitys maps each attached page to its host, and datas holds maps filled by
 * onSaveData until the next host applies them with onRestoreData. initPage resolves the id through
 * the page manager, attaches this activity and registers it; if no page is found it shows a toast
 * and finishes. A custom background from settings is built on a worker thread and set on the decor
 * view.
 */
package com.welvaria.app.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.welvaria.app.App;
import com.welvaria.app.util.Log;
import com.welvaria.box.Keys;
import com.welvaria.page.base.BasePage;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.ViewUtils;
import com.smarx.notchlib.NotchScreenManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity
{
	private BasePage page;
	
	/**
	 * Filled by initPage and emptied by finish or endPage; a LinkedHashMap keeps insertion order.
	 */
	public static Map<BasePage,BaseActivity> activitys = new LinkedHashMap<>();
	/**
	 * Entries are one-shot: each is removed as soon as a host restores it.
	 */
	public static Map<BasePage,Map<String,Object>> datas = new HashMap<>();
	
	/**
	 * Written to the saved state so a recreated activity resolves the same page.
	 */
	private String id;
	
	protected void onCreate(Bundle savedInstanceState) {
		// 横屏时显示到刘海区域并全屏
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			//加载NotchScreenManager
			NotchScreenManager.getInstance().setDisplayInNotch(this);
			// Landscape only: the window drops the forced non-fullscreen flag and goes full
			// screen.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		Intent intent = getIntent();
		// After recreation the saved id, written by onSaveInstanceState, takes precedence over the
		// intent extra.
		if (savedInstanceState != null)
			id = savedInstanceState.getString("id");
		else
			id = intent.getStringExtra("id");
		// Runs before the page is resolved, so the background thread starts even when the page
		// turns out to be missing.
		background();
		initPage();
		// With no page, initPage has finished the activity; only super.onCreate still runs.
		if (page == null)
		{
			super.onCreate(savedInstanceState);
			return;
		}
		// Both page onCreate variants run before AppCompatActivity.onCreate; saved data is applied
		// only after it.
		page.onCreate(savedInstanceState);
		page.onCreate();
		super.onCreate(savedInstanceState);
		// Data stored for this page instance, by startPage or onSaveInstanceState, is applied once
		// and then removed so a later host does not apply it again.
		if (datas.containsKey(page))
		{
			Map<String, Object> datas = BaseActivity.datas.get(page);
			if (datas != null)
			{
				page.onRestoreData(datas);
				BaseActivity.datas.remove(page);
			}
		}
	}
	
	private void background()
	{
		// Without a "path" entry no thread starts and the window keeps its theme background.
		if (!App.settingManager.getObject(Keys.PAGE_BACKGROUND).has("path"))
			return;
		//加载自定义背景
		new Thread(() -> {
			// The bitmap is built off the main thread; only setBackground must run on the UI
			// thread.
			final Drawable backgroundImage = getPageBackground();
			runOnUiThread(() -> getWindow().getDecorView().setBackground(backgroundImage));
		}).start();
	}
	
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This and the other forwarding callbacks assume a resolved page; only onDestroy checks
		// for null.
		page.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("id", id);
		// The id is stored before the page adds its own state, and the page's data map is also
		// parked in datas for the next host.
		page.onSaveInstanceState(outState);
		Map<String, Object> datas = new HashMap<String, Object>();
		page.onSaveData(datas);
		BaseActivity.datas.put(page, datas);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		id = savedInstanceState.getString("id");
		// The page is resolved and registered again, so a page that was missing at creation is
		// looked up once more here.
		initPage();
		page.onRestoreInstanceState(savedInstanceState);
		Map<String, Object> datas = BaseActivity.datas.get(page);
		if (datas != null)
		{
			page.onRestoreData(datas);
			BaseActivity.datas.remove(page);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		page.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		page.onRestart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		page.onPause();
	}
	
	@Override
	protected void onStop() {
		// The page stops before the activity's own onStop, the reverse of the start callbacks.
		page.onStop();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// onDestroy can run after initPage finished without a page, hence the null check.
		if (page != null)
			page.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//通过这个设置来确认当前的页面
		BasePage.CURRENT_ACTIVITY = this;
		page.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The page alone decides the return value; super.onKeyDown is not called.
		return page.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// The page is told first, then the default back handling still finishes the activity.
		page.onBackPressed();
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		page.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		page.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		page.onCreateContextMenu(menu, v, menuInfo);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu creation is left entirely to the page, including whether the menu is shown.
		return page.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void finish() {
		// Unregisters the host before the activity closes, so the page no longer maps to a closing
		// activity.
		if(activitys.containsKey(page)){
			activitys.remove(page);
		}
		super.finish();
	}
	
	private void initPage()
	{
		try
		{
			// Any exception during lookup is handled the same way as a null page.
			page = BasePage.pageManager.getPage(id);
			if (page == null)
			{
				Toast.makeText(this, "页面为空！", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			page.setActivity(this);
			// Overwrites an earlier host entry for the same page.
			activitys.put(page,this);
		} catch (Throwable e)
		{
			Toast.makeText(this, "页面为空！", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	public static Drawable getPageBackground()
	{
		// Builds a bitmap the size of the image, or of the screen if the image can't be decoded,
		// fills it with a default colour, then draws the image on top at the stored alpha.
		JSONObject backgroundInfo = App.settingManager.getObject(Keys.PAGE_BACKGROUND);
		if (!backgroundInfo.has("path"))
			return null;
		try
		{
			//如果图片无法读取，则显示默认壁纸颜色
			int defColor = ColorUtils.getWindowBackgroundColor(BasePage.CURRENT_ACTIVITY);
			// The alpha (0 to 255) applies only to the image, not to the colour fill under it.
			int defAlpha = 255;
			if (backgroundInfo.has("alpha"))
				defAlpha = backgroundInfo.getInt("alpha");
			if (backgroundInfo.has("color"))
				defColor = backgroundInfo.getInt("color");
			// A fully transparent color is replaced by opaque dark grey.
			if (defColor == Color.TRANSPARENT)
				defColor = 0xff333333;
			// decodeFile returns null for a missing or unreadable file, which leaves only the
			// colour fill.
			Bitmap background = BitmapFactory.decodeFile(backgroundInfo.getString("path"));
			Paint backgroundPaint = new Paint();
			backgroundPaint.setAntiAlias(true);
			backgroundPaint.setAlpha(defAlpha);
			// For example, a 1080x1920 image gives a 1080x1920 canvas, while a failed decode uses
			// the screen width and height instead.
			int width = background == null ?
					ViewUtils.getScreenWidth(BasePage.CURRENT_ACTIVITY) :
					background.getWidth();
			int height = background == null ?
					ViewUtils.getScreenHeight(BasePage.CURRENT_ACTIVITY) :
					background.getHeight();
			Bitmap backImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas backCanvas = new Canvas(backImage);
			Paint defPaint = new Paint();
			defPaint.setColor(defColor);
			backCanvas.drawRect(0, 0, width, height, defPaint);
			if(background!=null)
				backCanvas.drawBitmap(background, 0, 0, backgroundPaint);
			return new BitmapDrawable(App.app.getResources(), backImage);
		} catch (Throwable e)
		{
			Log.write(e);
			// Any failure is logged and replaced by a semi-transparent grey drawable.
			return new ColorDrawable(0xa0808080);
		}
	}
}
