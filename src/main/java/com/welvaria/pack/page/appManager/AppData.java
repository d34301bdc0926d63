/*
 * Plain holder of one app package's details: names, install and update times, version, APK size,
 * directories, uid, icon, package info and SDK levels. Callers set and read the public fields
 * directly, with no checks or defaults beyond Java's zero and null.
 */
package com.welvaria.pack.page.appManager;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

public class AppData {
	public boolean isLocalApk;
	public String appName;
	public String packageName;
	public long firstInstallTime, lastUpdateTime;
	public boolean isSystem;
	public String versionName;
	public int versionCode;
	public long apkSize;
	public String sourceDir, dataDir;
	public int uid;
	public Drawable icon;
	public PackageInfo packageInfo;
	public String deviceProtectedDataDir;
	public String nativeLibraryDir;
	public int minSdkVersion;
	public int targetSdkVersion;
}
