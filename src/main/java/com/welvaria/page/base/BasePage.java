/*
 * Base class for pages that are drawn inside a host Activity rather than being Activities
 * themselves. Lifecycle methods are empty hooks for subclasses, and navigation goes through the
 * static pageManager, which must be assigned before any startPage or endPage call. Static fields
 * such as CURRENT_PAGE are shared by every page, and onResume records the page there. Activity
 * results are sent to handlers registered per request code. Dialog and toast helpers hop to the
 * main thread through runOnUiThread, and context, resources and assets fall back to the attached
 * Activity unless overridden with setters.
 */
package com.welvaria.page.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.welvaria.util.text.TextUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.widget.dialog.HxDialog;
import com.welvaria.widget.dialog.HxProgressDialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BasePage {
	
// ------------------- 变量和方法定义 ---------------------

		public static boolean multi_window_mode = false;
	
		/**
		 * A LinkedHashMap keeps entries in insertion order, and this one map is shared by every
		 * page in the process.
		 */
		public static Map<String,BasePage> PAGES = new LinkedHashMap<>();
		/**
		 * Stays null until assigned, and startPage and endPage dereference it, so calling them
		 * earlier throws NullPointerException.
		 */
		public static BasePageManager pageManager;
		/**
		 * Written by onResume, so it holds the page that resumed most recently.
		 */
		public static BasePage CURRENT_PAGE;
		public static Activity CURRENT_ACTIVITY;
		
		/**
		 * Holds at most one progress dialog per page, because showLoadDialog dismisses the old one
		 * before creating the next.
		 */
		private HxProgressDialog loadDialog;
		/**
		 * Null until setActivity or onReattach supplies one, which is why many methods below check
		 * it first.
		 */
		private Activity activity;
		/**
		 * Keeps the last view passed to setContentView even without an Activity, so findView can
		 * still search it.
		 */
		private View content;
		
		//页面ID
		private final String id = System.currentTimeMillis()+"";
		
		//该页面是否可做多窗口模式
		private boolean canMultiWindow = true;
	
		//页面启动结果回调列表
		private Map<Integer, BaseIntentHandler> intentHandlers = new HashMap<>();
		
		//注册页面启动结果回调
		public void registrationIntentHandler(int requestCode,BaseIntentHandler handler){
			// A second registration with the same code replaces the earlier handler.
			intentHandlers.put(requestCode, handler);
		}
		
		//删除页面启动结果回调
		public void removeIntentHandler(int requestCode){
			intentHandlers.remove(requestCode);
		}
		
		//获取页面启动结果回调
		public BaseIntentHandler getIntentHandler(int requestCode){
			return intentHandlers.get(requestCode);
		}
		
		//判断是否有对应requestCode的回调
		public boolean hasIntentHandler(int requestCode){
			return intentHandlers.containsKey(requestCode);
		}
		
		/**
		 * Optional override, used only by getAttachContext.
		 */
		private Context attachContext;
		
		public void setAttachContext(Context context){
			attachContext = context;
		}
		
		public Context getAttachContext(){
			// Without an override this is the Activity from getContext(), which may itself be
			// null.
			return attachContext == null ? getContext() : attachContext;
		}
		
		private Resources resources;
		
		public void setResources(Resources resources){
			this.resources = resources;
		}
		
		public Resources getResources(){
			// If no Resources were set and no Activity is attached, getContext() is null and this
			// call throws NullPointerException.
			return resources == null ? getContext().getResources() : resources;
		}
		
		private AssetManager assetManager;
		
		public void setAssetManager(AssetManager assetManager){
			this.assetManager = assetManager;
		}
		
		public AssetManager getAssetManager(){
			return assetManager == null ? getContext().getAssets() : assetManager;
		}
		
	// ------------------- 页面生命周期 ---------------------
		
		public void onCreate() {}

		/**
		 * Lifecycle hooks here are empty, so subclasses override only the ones they need.
		 */
		public void onCreate(Bundle savedInstanceState) {}

		public void onStart() {}

		public void onRestart() {}

		public void onPause() {}

		public void onDestroy() {}

		public void onStop() {}

		public void onRestoreInstanceState(Bundle savedInstanceState) {}
		
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
		
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only request codes with a registered handler are dispatched. The handler stays
			// registered afterwards and fires again for the same code until removeIntentHandler is
			// called.
			if(hasIntentHandler(requestCode)){
				getIntentHandler(requestCode).onResult(requestCode, resultCode, data);
			}
		}
		
		public void onSaveInstanceState(Bundle outState) {}
		
		public void onSaveData(Map<String,Object> data){}
		
		public void onRestoreData(Map<String,Object> data){}
		
		public void onReattach(Context context){
			// A non-Activity context is ignored, and the previous Activity is kept.
			if(context instanceof Activity){
				this.activity = (Activity)context;
			}
		}
	
		public void onResume() {
			// Subclasses that override onResume must call super, or CURRENT_PAGE is not updated.
			CURRENT_PAGE = this;
		}
		
		public void onConfigurationChanged(Configuration newConfig) {}
		
		public boolean onCreateOptionsMenu(Menu menu){return false;}
		
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {}
		
		public void setCanMultiWindow(boolean b){
			canMultiWindow = b;
		}
		
		public boolean isCanMultiWindow(){
			return canMultiWindow;
		}
		
	// ------------------- 键盘事件 ---------------------

		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back is consumed (returns true) and routed to onBack; other keys return false so the
			// host can handle them.
			if(keyCode == KeyEvent.KEYCODE_BACK){
				onBack();
				return true;
			}
			return false;
		}
		
		public void onBackPressed() {
			onBack();
		}
		
		/**
		 * By default back ends the page; override this to intercept back from both the key and
		 * onBackPressed.
		 */
		public void onBack(){
			endPage();
		}
		
	// ------------------- UI方法 ---------------------

		public void showLoadDialog(final CharSequence title,final CharSequence message) {
			runOnUiThread(new Runnable() {
			
					@Override
					public void run() {
						// Dismisses any earlier dialog first, so dialogs do not pile up and the
						// old reference is not lost while still on screen.
						if(loadDialog != null){
							loadDialog.dismiss();
						}
						loadDialog = HxProgressDialog.from(getContext());
						// The dialog cannot be cancelled by the user, so the caller must pair this
						// call with dismissLoadDialog.
						loadDialog.setCancelable(false);
						loadDialog.setTitle(title);
						loadDialog.setContent(message);
						loadDialog.show();
					}
					
			});
		}
		
		public void dismissLoadDialog() {
			runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Does nothing if no dialog was ever shown or it is already gone.
						if(loadDialog != null && loadDialog.isShowing()){
							loadDialog.dismiss();
						}
					}
					
			});
		}
		
		public void postText(final CharSequence text){
			runOnUiThread(new Runnable() {
				
					@Override
					public void run() {
						ViewUtils.postText(getContext(), text);
					}
					
			});
		}
		
		public void postMessage(final CharSequence title,final CharSequence content){
			runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							HxDialog dialog = HxDialog.from(getContext());
							dialog.setTitle(title);
							dialog.setContent(content);
							// A single acknowledgement button labelled "好的".
							dialog.setButton1("好的");
							dialog.show();
						}
						
					});
		}
		
		public void printfLog(final CharSequence title,final CharSequence stacktrace) {
			runOnUiThread(new Runnable() {
				
					@Override
					public void run() {
						HxDialog dialog = HxDialog.from(getContext());
						dialog.setTitle(title);
						dialog.setContent(stacktrace);
						// Copies the shown text to the clipboard and confirms with a toast,
						// leaving the dialog open.
						dialog.setButton1("复制", new HxDialog.OnClickListener() {
				
									@Override
									public void onClick(HxDialog dialog, View view) {
										TextUtils.setCopyText(getContext(), stacktrace.toString());
										postText("复制成功");
									}
					
								});
						
						dialog.setButton3("关闭");
						dialog.show();
					}
					
			});
		}
		
		public void printfException(final CharSequence title,final Throwable tr) {
			runOnUiThread(new Runnable() {

					@Override
					public void run() {
						final HxDialog dialog = HxDialog.from(getContext());
						dialog.setTitle(title);
						// Renders the throwable's full stack trace into a string, which is both
						// shown and copied.
						final StringWriter stringWriter = new StringWriter();
						final PrintWriter writer = new PrintWriter(stringWriter);
						tr.printStackTrace(writer);
						writer.close();
						dialog.setContent(stringWriter.toString());
						dialog.setButton1("复制", new HxDialog.OnClickListener() {

				
									@Override
									public void onClick(HxDialog dialog, View view) {
										// Unlike printfLog, the dialog closes before the trace is
										// copied.
										dialog.dismiss();
										TextUtils.setCopyText(getContext(), stringWriter.toString());
										postText("复制成功");
									}
				
								});
						dialog.setButton3("关闭");
						dialog.show();
					}

			});
		}
		
		public View getRootView() {
			// Returns null when no Activity is attached, because the decor view belongs to the
			// Activity's window.
			if (activity == null) {
				return null;
			} else {
				return activity.getWindow().getDecorView();
			}
		}

		public void setContentView(int layoutResID) {
			// Inflated without a parent, so the root element's layout_* attributes are not
			// applied.
			content = View.inflate(getContext(), layoutResID, null);
			// Without an Activity the view is only remembered, and it is installed when an
			// Activity later calls through here.
			if(activity != null){
				activity.setContentView(content);
			}
		}

		public void setContentView(View view) {
			content = view;
			if(activity != null){
				activity.setContentView(view);
			}
		}
		
		public View getContentView(){
			return content;
		}

		public <E extends View> E findView(int id) {
			// Without an Activity the search falls back to the stored content view, which must
			// have been set first.
			if (activity == null) {
				return getContentView().findViewById(id);
			} else {
				return activity.findViewById(id);
			}
		}
		
		public Intent getIntent(){
			if(activity == null){
				return null;
			}else{
				return activity.getIntent();
			}
		}
		
	// ------------------- 页面管理模块 ---------------------

		public void endPage(){
			pageManager.endPage(this);
		}
		
		public void endPage(int code,Intent intent){
			pageManager.endPage(this, code, intent);
		}

		public void runOnUiThread(Runnable runnable){
			if(activity == null){
				// With no Activity, a main-looper Handler still gets the runnable onto the UI
				// thread.
				new Handler(Looper.getMainLooper()).post(runnable);
			}else{
				getActivity().runOnUiThread(runnable);
			}
		}
		
		public void setStatusBarColor(int color){
			// Window.setStatusBarColor exists only from API 21, and the call is skipped when no
			// Activity is attached.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if(activity != null){
					activity.getWindow().setStatusBarColor(color);
				}
			}
		}
	
		public void setStatusBarDark(boolean dark){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if(activity != null){
					if(dark){
						// dark=true sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which draws dark
						// status-bar icons. Either branch replaces all other system UI flags with
						// this single value.
						activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
					}else{
						activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					}
				}
			}
		}
		
		public String getId(){
			return id;
		}
		
		public String getString(int id){
			return getResources().getString(id);
		}
		
		public int getColor(int id){
			return getResources().getColor(id);
		}
		
		public Drawable getDrawable(int id){
			return getResources().getDrawable(id);
		}
		
		public void setTheme(int id){
			// There is no null check, so an Activity must be attached.
			activity.setTheme(id);
		}
		
		public void setTheme(Resources.Theme theme){
			activity.setTheme(theme);
		}
		
		public void setActivity(Activity activity){
			this.activity = activity;
		}
		
		@Deprecated
		public Activity getActivity(){
			return activity;
		}
		
		/**
		 * 获取环境
		 */
		public Context getContext(){
			// The context is the attached Activity, so it is null before attachment. Every helper
			// built on it, such as dialogs and dip2px, needs an Activity first.
			return activity;
		}
		
		/**
		 * 获取软件
		 */
		public Context getApplication(){
			return getContext().getApplicationContext();
		}
		
	// ------------------- 操作方法 ---------------------

		public int dip2px(int dip){
			// Unit conversions read display metrics from the context, so they too need an attached
			// Activity.
			return ViewUtils.dip2px(getContext(), dip);
		}

		public float dipTopx(float dip){
			return ViewUtils.dipTopx(getContext(), dip);
		}

		public int sp2px(int sp) {
			return ViewUtils.sp2px(getContext(), sp);
		}

		public float spTopx(float sp) {
			return ViewUtils.spTopx(getContext(), sp);
		}
		
		public void startPage(BasePage page){
			// Starts the page with an empty Intent.
			startPage(page, new Intent());
		}
		
		public void startPageForResult(BasePage page,int requestCode){
			startPageForResult(page, new Intent(), requestCode);
		}

		public void startPage(BasePage page,Intent intent){
			// The page manager receives this page's Activity as the context it launches from.
			pageManager.startPage(getContext(), page, intent);
		}
		
		public void startPageForResult(BasePage page,Intent intent,int requestCode){
			pageManager.startPageForResult(getContext(), page, intent, requestCode);
		}

}
