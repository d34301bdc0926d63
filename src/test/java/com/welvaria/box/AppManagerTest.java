/*
 * Drives the app manager page end to end under Robolectric. It installs three fake packages,
 * builds a real APK in Download, then walks through the user and system tabs, search, the three
 * sort orders, the local scan, the dialogs for a local APK and an installed app, and a second
 * visit. A named pipe holds the scan open, so the task manager's notification can be checked while
 * scanning. The helpers poll the view tree through AppTestBase's texts and click, idling the main
 * looper while the app's threads work.
 */
package com.welvaria.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.welvaria.app.App;
import com.welvaria.box.api.task.TaskManager;
import com.welvaria.pack.page.AppManagerPage;
import com.welvaria.page.page.HxPage;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

public class AppManagerTest extends AppTestBase {

    /**
     * Requested by every fake package and by the built APK. It is registered with a label and
     * description so the permission dialogs can show them.
     */
    private static final String SYNC = "com.example.zeta.permission.SYNC";

    @Test
    public void listsSearchesSortsScansAndActsOnApps() throws Exception {
        // A new process: the page's caches and the task manager's notification service start empty.
        AppManagerPage.packages.clear();
        AppManagerPage.ALL_PACKAGES = null;
        setStatic(AppManagerPage.class, "packageManager", null);
        setStatic(AppManagerPage.class, "hasLocal", false);
        setStatic(TaskManager.class, "notificationManager", null);
        // The values make each sort give its own order: Alpha is larger (9000 vs 3000 bytes), Zeta
        // is newer (2000 vs 1000), and Alpha comes first by name.
        File zetaApk = install("com.example.zeta", "Zeta Notes", "2.0", 3000, 0, 2000);
        install("com.example.alpha", "Alpha Maps", "1.5", 9000, 0, 1000);
        // FLAG_SYSTEM keeps this package out of the user list and puts it under the system tab.
        install("com.example.core", "Core Service", "9", 100, ApplicationInfo.FLAG_SYSTEM, 500);
        PermissionInfo sync = new PermissionInfo();
        sync.name = SYNC;
        sync.nonLocalizedLabel = "sync notes";
        sync.nonLocalizedDescription = "syncs notes";
        shadowOf(app.getPackageManager()).addPermissionInfo(sync);
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        File apk = buildApk(new File(download, "local.apk"));
        // The scan blocks on this pipe (read as one more .apk) until the test writes to it.
        File pipe = new File(download, "slow.apk");
        // mkfifo must exist on the host and exit with 0; opening the pipe for reading blocks until
        // a writer opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());

        Activity home = home().getActivity();
        click(home.getWindow().getDecorView(), "App Manager");
        Activity am = startNext(home);
        HxPage page = (HxPage) page(am);
        View screen = am.getWindow().getDecorView();
        waitFor(screen, "Zeta Notes");
        // Sizes are bytes over 1024 with two decimals: 3000/1024 = 2.93 and 9000/1024 = 8.79. The
        // (0) is the versionCode that install leaves unset.
        assertTrue(texts(screen).containsAll(List.of("2.0(0)  2.93KB  com.example.zeta", "1.5(0)  8.79KB  com.example.alpha")));
        assertFalse(texts(screen).contains("Core Service"));
        // The row two levels above the label holds an ImageView whose icon must already be loaded.
        assertNotNull(first((View) find(screen, "Zeta Notes").getParent().getParent(), ImageView.class).getDrawable());
        click(screen, "系统应用");
        waitUntil(() -> texts(screen).contains("Core Service") && !texts(screen).contains("Zeta Notes"));
        click(screen, "你的应用");

        EditText search = first(screen, EditText.class);
        // Each triple is a query, an app that must show and one that must not. The queries hit the
        // name in another case, part of the package name, and the version name.
        for (String[] q : new String[][]{{"ALPHA", "Alpha Maps", "Zeta Notes"}, {"example.z", "Zeta Notes", "Alpha Maps"},
                {"1.5", "Alpha Maps", "Zeta Notes"}}) {
            search.setText(q[0]);
            waitUntil(() -> texts(screen).contains(q[1]) && !texts(screen).contains(q[2]));
        }
        // Typed quickly: each search ends the filter run before it, and the app keeps running.
        for (int i = 0; i < 100; i++) search.setText(i % 2 == 0 ? "zeta" : "alpha");
        // The last query, at i = 99, is odd, so alpha must be the one that wins.
        waitUntil(() -> texts(screen).contains("Alpha Maps") && !texts(screen).contains("Zeta Notes"));
        search.setText("");
        waitUntil(() -> before(screen, "Zeta Notes", "Alpha Maps")); // load order
        // Each choice flips the order of the two apps: name, newest first, largest first.
        String[][] sorts = {{"按名称", "Alpha Maps", "Zeta Notes"}, {"按时间", "Zeta Notes", "Alpha Maps"}, {"按大小", "Alpha Maps", "Zeta Notes"}};
        for (String[] sort : sorts) {
            // The popup is reopened each round, since picking a sort closes it.
            page.getMenu().getToView().performClick();
            click(shadowOf(app).getLatestPopupWindow().getContentView(), "排序方式");
            click(shadowOf(app).getLatestPopupWindow().getContentView(), sort[0]);
            waitUntil(() -> before(screen, sort[1], sort[2]));
        }
        // The size sort, chosen last, is stored as 3; the second visit at the end relies on it.
        assertEquals(3, App.settingManager.getInt("APP_MANAGER_SORT_TYPE"));

        // The local tab starts the scan; the notification opens the task manager, which lists it.
        click(screen, "本地安装包");
        // The notification's PendingIntent is unwrapped to its saved intent, which is started
        // directly as the activity it names.
        Activity tasks = start(shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(TaskManager.NOTIFICATION_ID).contentIntent).getSavedIntent());
        String listed = String.join("|", texts(tasks.getWindow().getDecorView()));
        // The scan entry's text follows a closing bracket and comes just before the scanned
        // folder's path. The joined texts are the failure message.
        assertTrue(listed, listed.endsWith("] 正在扫描本地安装包|" + download.getPath()));
        tasks.finish();
        // Opening a writer unblocks the scan's read of the pipe, and closing it gives end of file,
        // so the scan can finish.
        new FileOutputStream(pipe).close();
        // 3.1(7) is the versionName and versionCode from the built manifest.
        waitFor(screen, "3.1(7)  702B  com.example.local");

        click(screen, "Local Tool");
        View dialog = latestDialogView();
        click(dialog, "安装");
        Intent sent = shadowOf(am).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + Uri.fromFile(apk), sent.getAction() + sent.getData());
        click(dialog, "分享");
        // Share starts an intent that wraps another in EXTRA_INTENT; the inner one carries the APK
        // as EXTRA_STREAM.
        sent = shadowOf(am).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(apk), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(texts(dialog).containsAll(List.of("21", "30"))); // its SDK versions
        click(dialog, "查看权限");
        // The registered permission shows its label; CAMERA shows its raw name.
        assertTrue(texts(latestDialogView()).containsAll(List.of("sync notes", "android.permission.CAMERA")));
        // Deleting must remove both the row and the file on disk.
        click(dialog, "删除");
        waitUntil(() -> !texts(screen).contains("Local Tool"));
        assertFalse(apk.exists());

        click(screen, "你的应用");
        waitFor(screen, "Zeta Notes");
        click(screen, "Zeta Notes");
        dialog = latestDialogView();
        ClipboardManager clip = app.getSystemService(ClipboardManager.class);
        // Each value is clicked and must reach the clipboard unchanged; the size line adds the
        // exact byte count in brackets.
        for (String v : List.of("Zeta Notes", "com.example.zeta", "2.0(0)", zetaApk.getPath(), "2.93KB(3000)")) {
            click(dialog, v);
            assertEquals(v, clip.getPrimaryClip().getItemAt(0).getText().toString());
        }
        first(dialog, ImageView.class).performClick();
        // Bytes 1 to 3 of every PNG file read "PNG", so this checks the saved icon's format.
        assertEquals("PNG", new String(Files.readAllBytes(new File(App.DIR_APP_DATA, "icons/Zeta Notes.png").toPath()), 1, 3));
        click(dialog, "提取安装包");
        File copy = new File(App.DIR_APP_DATA, "apks/Zeta Notes_2.0.apk");
        // The copy is polled until it holds all 3000 bytes of the source file.
        waitUntil(() -> copy.length() == 3000);
        click(dialog, "查看权限");
        assertTrue(texts(latestDialogView()).containsAll(List.of("sync notes", "android.permission.CAMERA")));
        // Clicking a permission opens one more dialog with its name and description.
        click(latestDialogView(), "sync notes");
        assertTrue(texts(latestDialogView()).contains("[name] " + SYNC + "\n[description] syncs notes"));
        click(dialog, "卸载");
        sent = shadowOf(am).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE + "package:com.example.zeta", sent.getAction() + sent.getDataString());

        // The next visit keeps the size order.
        first(page.getPageLayout(), ImageView.class).performClick(); // the back button
        idle();
        assertTrue(am.isFinishing());
        click(home.getWindow().getDecorView(), "App Manager");
        View again = startNext(home).getWindow().getDecorView();
        // Load order puts Zeta first, so Alpha first here shows the stored size sort was read
        // back.
        waitUntil(() -> before(again, "Alpha Maps", "Zeta Notes"));
    }

    private static boolean before(View screen, String a, String b) {
        int i = texts(screen).indexOf(a);
        // Both texts must be present: a missing b gives indexOf -1, and the check fails.
        return i >= 0 && i < texts(screen).indexOf(b);
    }

    private static void waitFor(View screen, String text) {
        waitUntil(() -> texts(screen).contains(text));
    }

    /** Polls while the app's threads work and idles the main looper between polls. */
    private static void waitUntil(BooleanSupplier done) {
        // At most 250 polls 20 ms apart, about five seconds plus idle time, before the assertion
        // below fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            sleep(20);
            idle();
        }
        // Checked once more, so a condition that becomes true on the last poll still passes.
        assertTrue(done.getAsBoolean());
    }

    private static <T extends View> T first(View v, Class<T> cls) {
        // Depth-first and pre-order: v itself if it matches, else the first match among its
        // children in order, else null.
        if (cls.isInstance(v)) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        // The target is null because the field is static; setAccessible lets private fields be
        // reset.
        f.set(null, value);
    }

    /** Installs a package whose APK is that many zero bytes in the cache folder. */
    private File install(String pkg, String label, String version, int size, int flags, long time) throws Exception {
        PackageInfo p = new PackageInfo();
        p.applicationInfo = new ApplicationInfo();
        p.packageName = p.applicationInfo.packageName = pkg;
        p.versionName = version;
        p.firstInstallTime = p.lastUpdateTime = time;
        p.requestedPermissions = new String[]{SYNC, "android.permission.CAMERA"};
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.flags = flags;
        // The path Files.write returns is stored as sourceDir and then returned as the APK file.
        p.applicationInfo.sourceDir = Files.write(new File(app.getCacheDir(), pkg + ".apk").toPath(), new byte[size]).toString();
        shadowOf(app.getPackageManager()).installPackage(p);
        return new File(p.applicationInfo.sourceDir);
    }

    /** A real APK (package com.example.local, "Local Tool" 3.1, SDK 21 to 30, two permissions) built with aapt. */
    private static File buildApk(File apk) throws Exception {
        apk.getParentFile().mkdirs();
        String manifest = Files.writeString(Files.createTempDirectory("apk").resolve("AndroidManifest.xml"),
                "<manifest xmlns:android='http://schemas.android.com/apk/res/android' package='com.example.local'"
                        + " android:versionCode='7' android:versionName='3.1'><uses-sdk android:minSdkVersion='21' android:targetSdkVersion='30'/>"
                        + "<uses-permission android:name='" + SYNC + "'/><uses-permission android:name='android.permission.CAMERA'/>"
                        + "<application android:label='Local Tool'/></manifest>").toString();
        // aapt and the framework resource APK must exist at these paths; any nonzero exit fails
        // the test.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", manifest, "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
        return apk;
    }
}
