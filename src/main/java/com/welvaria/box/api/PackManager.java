/*
 * Loads functionality packs from subdirectories on disk and keeps per-pack state in static maps
 * keyed by package name. For each directory, append reads manifest.json, parses the archive named
 * by its "path" entry, and builds a class loader, an AssetManager, Resources and a wrapping
 * Context. It then instantiates the "main" class as a BasePack. Every getter accepts either the
 * package name as a String or any object, class or Class instance. For a non-String argument it
 * first finds the package name by matching the class's loader against the registered loaders. The
 * maps are filled only at the very end of append.
 */
package com.welvaria.box.api;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.welvaria.app.App;
import com.welvaria.app.util.Log;
import com.welvaria.box.util.PluginClassLoader;
import com.welvaria.util.file.FileUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包管理器
 */
public class PackManager {

    /**
     * These maps run in parallel, and append puts the same package-name key into all of them in
     * one final block, so a key present in one is present in all.
     */
    public static Map<String, BasePack> packs = new HashMap<>();
    public static Map<String, String> paths = new HashMap<>();
    public static Map<String, ClassLoader> loaders = new HashMap<>();
    public static Map<String, Resources> resources = new HashMap<>();
    public static Map<String, AssetManager> assetManagers = new HashMap<>();
    public static Map<String, Context> contexts = new HashMap<>();
    public static Map<String, JSONObject> manifests = new HashMap<>();
    private static Map<String, PackageInfo> packageInfos = new HashMap<>();

    /**
     * A String argument is used directly as the key; anything else goes through getPackage.
     * Because getPackage can return null and HashMap accepts a null key, an unregistered object
     * simply yields null here.
     */
    public static BasePack getPack(Object context) {
        String packName;
        if (context instanceof String) {
            packName = (String) context;
        } else {
            packName = getPackage(context);
        }
        if (packs.containsKey(packName)) {
            return packs.get(packName);
        }
        return null;
    }

    /**
     * Returns the pack's directory, not the archive file inside it that the manifest "path" entry
     * names.
     */
    public static String getPath(Object context) {
        String packName;
        if (context instanceof String) {
            packName = (String) context;
        } else {
            packName = getPackage(context);
        }
        if (paths.containsKey(packName)) {
            return paths.get(packName);
        }
        return null;
    }

    public static ClassLoader getClassLoader(Object context) {
        String packName;
        if (context instanceof String) {
            packName = (String) context;
        } else {
            packName = getPackage(context);
        }
        if (loaders.containsKey(packName)) {
            return loaders.get(packName);
        }
        return null;
    }

    public static Resources getResources(Object context) {
        String packName;
        if (context instanceof String) {
            packName = (String) context;
        } else {
            packName = getPackage(context);
        }
        if (resources.containsKey(packName)) {
            return resources.get(packName);
        }
        return null;
    }

    public static AssetManager getAssetManager(Object context) {
        String packName;
        if (context instanceof String) {
            packName = (String) context;
        } else {
            packName = getPackage(context);
        }
        if (assetManagers.containsKey(packName)) {
            return assetManagers.get(packName);
        }
        return null;
    }

    public static Context getContext(Object context) {
        String packName;
        if (context instanceof String) {
            packName = (String) context;
        } else {
            packName = getPackage(context);
        }
        if (contexts.containsKey(packName)) {
            return contexts.get(packName);
        }
        return null;
    }

    public static JSONObject getManifest(Object context) {
        String packName;
        if (context instanceof String) {
            packName = (String) context;
        } else {
            packName = getPackage(context);
        }
        if (manifests.containsKey(packName)) {
            return manifests.get(packName);
        }
        return null;
    }

    public static PackageInfo getPackageInfo(Object context) {
        String packName;
        if (context instanceof String) {
            packName = (String) context;
        } else {
            packName = getPackage(context);
        }
        if (packageInfos.containsKey(packName)) {
            return packageInfos.get(packName);
        }
        return null;
    }

    /**
     * 根据Class获取该类所在包名
     * @param context 上下文或绑定该类的对象
     * @return 包名
     */
    public static String getPackage(Object context) {
        // getClass runs before the null check can matter, so a null argument throws
        // NullPointerException here, and getPack and the other getters throw as well.
        Class<?> clazz = context.getClass();
        // Passing a Class object resolves by that class's own loader rather than by the loader of
        // java.lang.Class.
        if (context instanceof Class) {
            clazz = (Class<?>) context;
        }
        for (Entry<String, ClassLoader> entry : loaders.entrySet()) {
            // Only classes defined by a pack's own loader match. A host class, or any class the
            // pack loader delegated to its parent, yields null. Bootstrap classes such as String
            // have a null loader and throw NullPointerException here.
            if (clazz.getClassLoader().equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static int getPackCount() {
        return packs.size();
    }

    /**
     * 打开所有功能包
     * @param context 宿主上下文
     * @param loadPath 扫描路径
     */
    public static void loadFunctionalityPacks(Context context, String loadPath) {
        // A missing scan directory means nothing is loaded and no error is raised.
        File loadDir = new File(loadPath);
        if (!loadDir.exists()) {
            return;
        }
        File[] files = loadDir.listFiles();
        if (files != null) {
            // The order listFiles returns is unspecified, so when two directories hold the same
            // package, which one registers and which one fails as the duplicate can vary.
            for (File packDir : files) {
                // Plain files in the scan directory are skipped; only subdirectories are treated
                // as packs.
                if (packDir.isDirectory()) {
                    try {
                        PackManager.append(context, packDir);
                    } catch (Throwable e) {
                        // Each pack's failure is logged and the loop continues, so one broken pack
                        // does not stop the others from loading.
                        Log.write(e);
                    }
                }
            }
        }
    }

    /**
     * 打开功能包
     * @param context 宿主上下文
     * @param packDir 包路径
     */
    public static void append(Context context, File packDir)
            throws JSONException,
            IllegalAccessException,
            ClassNotFoundException,
            NoSuchMethodException,
            InstantiationException,
            InvocationTargetException {
        BasePack pack;
        // A missing directory, manifest or archive makes append return quietly without registering
        // anything. Malformed content throws instead.
        if (packDir == null || !packDir.exists()) {
            return;
        }
        // 读取清单文件
        File manifestFile = new File(packDir, "manifest.json");
        if (!manifestFile.exists()) {
            return;
        }
        // A malformed manifest throws JSONException to the caller.
        JSONObject jo = new JSONObject(FileUtils.readString(manifestFile));
        File packageFile = null;
        // 包文件路径
        if (jo.has("path")) {
            // The "path" entry is resolved relative to the pack directory. For example, "pack.apk"
            // points to packDir/pack.apk.
            packageFile = new File(packDir, jo.getString("path"));
        }
        if (packageFile == null || !packageFile.exists()) {
            return;
        }
        // 包信息
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageArchiveInfo(packageFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES |
                        PackageManager.GET_RECEIVERS |
                        PackageManager.GET_SERVICES |
                        PackageManager.GET_PROVIDERS |
                        PackageManager.GET_META_DATA);
        // 包名
        final String packageName = packageInfo.packageName;
        // 检查重复包
        if (paths.containsKey(packageName)) {
            // The duplicate check uses paths, which is filled only after a pack loads fully, so a
            // pack that failed earlier never blocks a later one with the same package name.
            throw new RuntimeException("存在重复包，请删除其中一个再打开工具箱！\n" +
                    "path1: " + paths.get(packageName) + "\n" +
                    "path2: " + packDir.getAbsolutePath());
        }
        // A pack cannot reuse the host's own package name, since the getters resolve everything by
        // that key.
        if (packageName.equals(App.app.getPackageName())) {
            throw new RuntimeException("该包的包名与工具箱冲突，请将其删除或更改包名后再打开工具箱！\n" +
                    "path: " + packDir.getAbsolutePath());
        }
        // 包缓存目录
        File cacheDir = new File(packDir, ".cache");
        // Passed to PluginClassLoader as its second argument. The directory is created before the
        // loader is built and is left in place even if loading fails later.
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        // 包类加载器
        final ClassLoader loader = new PluginClassLoader(packageFile.getAbsolutePath(),
                cacheDir.getAbsolutePath(),
                null,
                context.getClassLoader());
        // 包资源路径管理器
        final AssetManager assetManager = AssetManager.class.newInstance();
        // addAssetPath is not public API on AssetManager, so it is reached by reflection. This
        // makes the fresh AssetManager read resources and assets from the pack archive instead of
        // from the host.
        assetManager.getClass()
                .getMethod("addAssetPath", String.class)
                .invoke(assetManager, packageFile.getAbsolutePath());
        // 包资源
        final Resources res = new Resources(assetManager,
                context.getResources().getDisplayMetrics(),
                context.getResources().getConfiguration());
        // 获取主类
        if (jo.has("main")) {
            // The class is loaded through the pack's own loader. It must have a public no-argument
            // constructor, or getConstructor throws NoSuchMethodException, and it must extend
            // BasePack, or the cast throws ClassCastException.
            String mainClass = jo.getString("main");
            pack = (BasePack) loader.loadClass(mainClass)
                    .getConstructor().newInstance();
        } else {
            pack = null;
        }
        // Reached only when the manifest has no "main" entry, since a failed load above throws
        // rather than leaving pack null.
        if (pack == null) {
            throw new RuntimeException("找不到主类：" + packageFile.getAbsolutePath());
        }
        // 包上下文
        Context packContext = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return res;
            }
            @Override
            public AssetManager getAssets() {
                return assetManager;
            }
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
        // 注册到包管理器
        packs.put(packageName, pack);
        paths.put(packageName, packDir.getAbsolutePath());
        loaders.put(packageName, loader);
        resources.put(packageName, res);
        assetManagers.put(packageName, assetManager);
        contexts.put(packageName, packContext);
        manifests.put(packageName, jo);
        packageInfos.put(packageName, packageInfo);
    }

}
