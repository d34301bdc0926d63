/*
 * Sets up process-wide state when the application starts: the language pack, settings manager,
 * night mode, accent colour, data folders and page manager, all kept in static fields that other
 * classes read. The main app registers its own context, class loader, resources and assets in
 * PackManager's maps under its package name, the same maps that functionality packs are stored in.
 * loadComponents relies on DIR_APP_DATA and the setting manager, so it must run after onCreate; it
 * creates the folders, loads packs from disk and starts each one. end closes every page, then
 * exits the process.
 */
package com.welvaria.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.welvaria.app.util.CrashHandler;
import com.welvaria.app.util.Log;
import com.welvaria.box.AppSettingManager;
import com.welvaria.box.Keys;
import com.welvaria.box.api.BasePack;
import com.welvaria.box.api.PackManager;
import com.welvaria.box.api.setting.BaseSettingManager;
import com.welvaria.lang.LanguagePack;
import com.welvaria.page.base.BasePage;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.file.FileUtils;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class App extends Application
{
	
	/**
	 * Set to the running instance in onCreate; static code such as getPageBackground reaches app
	 * resources through it.
	 */
	public static App app;
	public static boolean HAS_SETTING_FILE;
	//应用设置管理器
	public static AppSettingManager settingManager;
	//应用语言包
	public static LanguagePack langs;
	/**
	 * Assigned in onCreate before the AppSettingManager is built and initialised.
	 */
	public static String APP_SETTINGS_PATH;
	//App主要主题
	public static Resources.Theme APP_THEME;
	//应用数据存储路径
	public static String DIR_APP_DATA;
	//功能包存储路径
	public static String DIR_APP_DATA_FUNCTIONALITY_PACKS;
	//日志存储文件夹
	public static String DIR_APP_LOG;
	
	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		CrashHandler.init(this);
		// A Chinese system language selects "zh", and every other language falls back to "en".
		langs = new LanguagePack(FileUtils.readAssets(this, "languages.json"));
		//判断应用显示语种
		if (Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage()))
		{
			langs.setLanguage("zh");
		} else {
			langs.setLanguage("en");
		}
		//加载应用设置文件路径
		APP_SETTINGS_PATH = getExternalFilesDir(null).getAbsolutePath() + "/com.welvaria.box.setting.json";
		//添加主App组件
		PackManager.contexts.put(getPackageName(), this);
		PackManager.loaders.put(getPackageName(), this.getClassLoader());
		PackManager.resources.put(getPackageName(), this.getResources());
		PackManager.assetManagers.put(getPackageName(), this.getAssets());
		//设置管理器
		settingManager = new AppSettingManager();
		// onInit runs before any of the getInt, getString and getBoolean calls below.
		settingManager.onInit();
		// If the stored theme can't be read, the error is swallowed and AppCompat's default night
		// mode stays in place.
		try
		{
			//加载日夜模式
			int mode = settingManager.getInt(Keys.APP_THEME);
			// 1 forces light, 2 forces dark, and any other stored value follows the system.
			if (mode == 1)
			{
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			} else if (mode == 2)
			{
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			} else
			{
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
			}
		} catch (Throwable e)
		{}
		//加载应用色
		try
		{
			// One stored colour sets both the primary and the activated-control colour; on failure
			// both keep their previous values.
			ColorUtils.COLOR_PRIMARY = ColorUtils.COLOR_CONTROL_ACTIVATED = settingManager.getInt(Keys.APP_MAIN_COLOR);
		} catch (Throwable e)
		{}
		//应用数据文件夹
		DIR_APP_DATA = settingManager.getString(Keys.APP_DATA_DIR_PATH);
		// Both folders hang off the data folder, so a data path "D" gives "D/functionality_packs"
		// and "D/logs".
		DIR_APP_DATA_FUNCTIONALITY_PACKS = DIR_APP_DATA + "/functionality_packs";
		DIR_APP_LOG = DIR_APP_DATA + "/logs";
		//页面管理器
		BasePage.pageManager = new AppPageManager();
		//设置是否启用多页面
		BasePage.multi_window_mode = settingManager.getBoolean(Keys.WINDOW_MODE);
	}
	
	//结束进程
	public static void end()
	{
		// Pages are ended first so their activities finish before exit status 0.
		BasePage.pageManager.end();
		System.exit(0);
	}
	
	public void loadComponents()
	{
		//数据存储目录加载
		File dataDir = new File(DIR_APP_DATA);
		// mkdir creates a single level, so the data folder is made before the packs folder inside
		// it.
		if (!dataDir.exists())
			dataDir.mkdir();
		File dataPacks = new File(DIR_APP_DATA_FUNCTIONALITY_PACKS);
		if (!dataPacks.exists())
			dataPacks.mkdir();
		PackManager.loadFunctionalityPacks(this, DIR_APP_DATA_FUNCTIONALITY_PACKS);
		//注册功能包
		for (Map.Entry<String, BasePack> entry : PackManager.packs.entrySet())
		{
			//开启
			try
			{
				// Each pack is started with the context registered under its own key; a throw from
				// one pack is logged and the loop goes on to the next.
				entry.getValue().onCreate(PackManager.contexts.get(entry.getKey()));
				//开启功能包设置管理器
				BaseSettingManager sm = entry.getValue().getSettingManager();
				if (sm != null)
					sm.onInit();
			} catch (Throwable e)
			{
				Log.write("初始化功能包失败[" + entry.getKey() + "]：" + e.toString());
			}
		}
	
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed in attachBaseContext so secondary dex files are available before onCreate
		// runs.
		MultiDex.install(this);
	}
}
