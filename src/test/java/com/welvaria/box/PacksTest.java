/*
 * Drives functionality packs through the running app under Robolectric, using the sample pack
 * (version 2.0) and a 1.0 build of it. install and manifest lay a pack on disk as the installer
 * would, so that startup, the pack manager and the installer page can find it. forgetPackageInfos
 * runs before each test because PackManager keeps package infos in a static map. Tests reach each
 * screen by the taps a user makes, then check toasts, view texts, the files written and the
 * lifecycle calls that the sample pack's toString reports. Asynchronous results are awaited with
 * waitUntil, which idles the main looper between polls.
 */
package com.welvaria.box;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvaria.app.App;
import com.welvaria.box.api.BasePack;
import com.welvaria.box.api.PackManager;
import com.welvaria.box.pages.HomePage;
import com.welvaria.box.ui.HpkInstallerActivity;
import com.welvaria.page.page.HxPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Functionality packs with the sample pack target/sample-pack.hpk (src/test/pack; its classes are
 * defined in the pack's own loader by PackDex, as ART would from its dex).
 */
@Config(shadows = PackDex.class)
public class PacksTest extends AppTestBase {

    static final String PKG = "com.welvaria.sample";
    /**
     * The installer's update text "1.0(1) ==> 2.0(2)" shows HPK as version 2.0 (code 2) and
     * HPK_1_0 as 1.0 (code 1); both are read from target, so the build must make them before the
     * tests run.
     */
    static final File HPK = new File("target/sample-pack.hpk"), HPK_1_0 = new File("target/sample-pack-1.hpk");

    /** The pack's META-INF/welvaria-box.json. */
    static JSONObject manifest(File hpk) throws Exception {
        // A file without the manifest entry makes getEntry return null, and the read then fails
        // instead of returning an empty object.
        try (ZipFile z = new ZipFile(hpk)) {
            return new JSONObject(new String(z.getInputStream(z.getEntry("META-INF/welvaria-box.json")).readAllBytes()));
        }
    }

    /** Leaves a pack as the installer does: <packs>/<folder>/pack.hpk and manifest.json with its path. */
    static File install(String folder, File hpk, JSONObject manifest) throws Exception {
        // The folder name need not match the package: the duplicate test installs the same pack
        // under "one" and "two".
        File dir = new File(App.DIR_APP_DATA_FUNCTIONALITY_PACKS, folder);
        dir.mkdirs();
        // Files.copy without a replace option throws if pack.hpk already exists, so each folder
        // can be installed only once per test.
        Files.copy(hpk.toPath(), new File(dir, "pack.hpk").toPath());
        // put changes the caller's JSONObject and returns it, so the object passed in also holds
        // "path" afterwards.
        Files.writeString(new File(dir, "manifest.json").toPath(), manifest.put("path", "pack.hpk").toString());
        return dir;
    }

    @Before
    public void forgetPackageInfos() throws Exception {
        // PackManager's private map of the packs' package infos outlives a test, as the others do.
        java.lang.reflect.Field f = PackManager.class.getDeclaredField("packageInfos");
        // The field is private and static, so it is opened first and read with a null instance.
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    @Test
    public void installedPackLoadsAtStartWithItsCardAndReceiver() throws Exception {
        install(PKG, HPK, manifest(HPK));
        App.settingManager.saveTo(App.APP_SETTINGS_PATH);
        restartApp();
        // A VIEW intent for a text file, aimed at MainActivity; the dialog that follows offers the
        // pack's "Sample Viewer", and the pack toasts the file's URI.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a.txt"))
                .setClassName("com.welvaria.box", MainActivity.class.getName());
        HomePage home = (HomePage) page(startNext(launch(view).get()));
        BasePack pack = PackManager.getPack(PKG);
        // A pack loaded at start reports onCreate and its settings' onInit, and no onInstall,
        // since it never went through the installer.
        assertEquals("[onCreate, settings.onInit]", pack.toString());
        // The pack's class comes from the pack's own loader, because PackDex defines it in
        // whichever loader asks.
        assertSame(PackManager.getClassLoader(PKG), pack.getClass().getClassLoader());
        assertEquals(PKG, PackManager.getContext(PKG).getPackageName());
        assertEquals("Sample Pack", pack.getPackName()); // from the resources of its APK
        assertEquals("2.0", PackManager.getPackageInfo(PKG).versionName);
        assertEquals("pack.hpk", PackManager.getManifest(PKG).getString("path"));
        assertTrue(texts(home.getRootView()).contains("Sample Tool"));
        click(latestDialogView(), "Sample Viewer");
        assertEquals("Sample Viewer: file:///sdcard/a.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void packNamedAsTheAppOrAsAnotherPackIsRefusedAndLogged() throws Exception {
        install("one", HPK, manifest(HPK));
        install("two", HPK, manifest(HPK));
        // The app's own resource APK: a pack file whose package name is the app's.
        install("app", new File("target/resources.ap_"), manifest(HPK));
        home();
        // Of the three folders only PKG stays loaded: the second copy of the same package and the
        // file named as the app are refused.
        assertEquals(Set.of(PKG), PackManager.packs.keySet());
        String log = logs();
        // Passing the log as the message prints it if either refusal message is missing.
        assertTrue(log, log.contains("存在重复包") && log.contains("该包的包名与工具箱冲突"));
    }

    @Test
    public void packManagerListsOpensSettingsUninstallsAndPicksAnHpk() throws Exception {
        File dir = install(PKG, HPK, manifest(HPK));
        Activity pm = packManager();
        View root = pm.getWindow().getDecorView();
        assertTrue(texts(root).containsAll(List.of("Sample Pack", "A pack for the tests", "2.0(2)", "Tester")));
        click(root, "Sample Pack");
        // The Settings item of the pack's popup opens the pack's own options page, which shows
        // "Sample Options".
        click(popup(), app.getString(R.string.settings));
        assertTrue(texts(startNext(pm).getWindow().getDecorView()).contains("Sample Options"));

        click(root, "Sample Pack");
        click(popup(), app.getString(R.string.uninstall));
        // Uninstalling finishes asynchronously; the success toast marks the end, and the folder
        // check must come after it.
        waitUntil(() -> app.getString(R.string.uninstall_succeeded_restart).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dir.exists());
        // After uninstalling, the loaded pack object is still registered and has received
        // onUninstall; only its files are gone.
        assertTrue(PackManager.getPack(PKG).toString().contains("onUninstall"));

        ((HxPage) page(pm)).getMenu().getToView().performClick();
        idle();
        click(popup(), app.getString(R.string.install_hpk_locally));
        ShadowActivity.IntentForResult pick = shadowOf(pm).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picker's result carries the HPK's file URI, and the manager hands it to
        // HpkInstallerActivity as the intent's data.
        shadowOf(pm).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(HPK)));
        Intent installer = shadowOf(pm).getNextStartedActivity();
        assertEquals(HpkInstallerActivity.class.getName(), installer.getComponent().getClassName());
        assertEquals(Uri.fromFile(HPK), installer.getData());
    }

    @Test
    public void packManagerShowsTheErrorOfAPackWhoseGettersThrow() throws Exception {
        // The manifest's main names the class to load; with Faulty the row still lists the name
        // and version, plus the exception's text and "...".
        install(PKG, HPK, manifest(HPK).put("main", "com.welvaria.sample.SamplePack$Faulty"));
        assertTrue(texts(packManager().getWindow().getDecorView()).containsAll(
                List.of("Sample Pack", "java.lang.IllegalStateException: broken pack", "2.0(2)", "...")));
    }

    @Test
    public void packManagerShowsThePackageOfAPackWhoseNameGetterThrows() throws Exception {
        // With Nameless, the package name shows where the pack's name would be.
        install(PKG, HPK, manifest(HPK).put("main", "com.welvaria.sample.SamplePack$Nameless"));
        assertTrue(texts(packManager().getWindow().getDecorView()).containsAll(
                List.of(PKG, "java.lang.IllegalStateException: no name", "2.0(2)", "...")));
    }

    @Test
    public void installerShowsThePackAndInstallsAndLoadsIt() throws Exception {
        Activity a = installer(HPK);
        assertEquals("Sample Pack", text(a, R.id.hpk_name));
        assertEquals("2.0(2)", text(a, R.id.version));
        assertNotNull(((ImageView) a.findViewById(R.id.hpk_logo)).getDrawable());
        click(a.getWindow().getDecorView(), null, R.id.install);
        // The installer finishes itself once installing is done, so the toast and the files are
        // checked only after that.
        waitUntil(a::isFinishing);
        assertEquals(app.getString(R.string.installation_successful), ShadowToast.getTextOfLatestToast());
        File dir = new File(App.DIR_APP_DATA_FUNCTIONALITY_PACKS, PKG);
        assertArrayEquals(Files.readAllBytes(HPK.toPath()), Files.readAllBytes(new File(dir, "pack.hpk").toPath()));
        // manifest.json holds the pack's own manifest with "path" added, written in the same key
        // order as this JSONObject produces.
        assertEquals(manifest(HPK).put("path", "pack.hpk").toString(),
                Files.readString(new File(dir, "manifest.json").toPath()));
        assertEquals("[onCreate, onInstall]", PackManager.getPack(PKG).toString());
    }

    @Test
    public void installerShowsTheUpdateAndReplacesTheInstalledFile() throws Exception {
        File dir = install(PKG, HPK_1_0, manifest(HPK_1_0));
        Activity a = installer(HPK);
        assertEquals("1.0(1) ==> 2.0(2)", text(a, R.id.version));
        click(a.getWindow().getDecorView(), null, R.id.install);
        waitUntil(a::isFinishing);
        assertArrayEquals(Files.readAllBytes(HPK.toPath()), Files.readAllBytes(new File(dir, "pack.hpk").toPath()));
        // After an update the list holds settings.onInit before onInstall, which a fresh install
        // (previous test) lacks.
        assertEquals("[onCreate, settings.onInit, onInstall]", PackManager.getPack(PKG).toString());
    }

    @Test
    public void installerRefusesAFileWithoutPackManifestOrOutOfItsSdkRange() throws Exception {
        // Three refusals: a zip with no pack manifest, a min_sdk of 11 and a max_sdk of 9, each
        // expecting its own failure toast.
        String[][] cases = {{null, app.getString(R.string.installation_failed)},
                {"{\"min_sdk\":11}", app.getString(R.string.installation_failed_min_sdk)},
                {"{\"max_sdk\":9}", app.getString(R.string.installation_failed_max_sdk)}};
        for (String[] c : cases) {
            // The same file is reused for every case; FileOutputStream truncates it each time.
            File f = new File(app.getCacheDir(), "x.hpk");
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
                // With no manifest, an empty other.txt keeps the zip valid while leaving out
                // META-INF/welvaria-box.json.
                z.putNextEntry(new ZipEntry(c[0] == null ? "other.txt" : "META-INF/welvaria-box.json"));
                z.write((c[0] == null ? "" : c[0]).getBytes());
            }
            Activity a = openInstaller(f);
            // On refusal the installer finishes itself after showing its toast.
            waitUntil(a::isFinishing);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Opens the home drawer, taps the pack manager item and returns the activity this starts.
     */
    private Activity packManager() {
        HomePage home = home();
        click(home.getRootView(), null, R.id.left_page);
        click(home.getRootView(), app.getString(R.string.pack_manager));
        return startNext(home.getActivity());
    }

    /** Opens the installer on a file as a file manager would, and waits until it shows the pack. */
    private Activity installer(File hpk) {
        Activity a = openInstaller(hpk);
        // The version text stays empty until the pack has been read, so a non-empty text marks the
        // page as ready.
        waitUntil(() -> text(a, R.id.version).length() > 0);
        return a;
    }

    private Activity openInstaller(File file) {
        // A device has a primary external volume; Environment.isExternalStorageManager() reads it.
        ShadowEnvironment.addExternalDir("emulated");
        return start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(app, HpkInstallerActivity.class));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private View popup() {
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /**
     * Polls every 10 ms for up to 20 s, idling the main looper each round; a condition already
     * true returns at once, without idling.
     */
    private static void waitUntil(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    private static String logs() throws Exception {
        StringBuilder s = new StringBuilder();
        // Walks the log folder and its subfolders and joins every file's text; the folder must
        // exist, or Files.walk throws.
        for (File f : Files.walk(new File(App.DIR_APP_LOG).toPath()).map(java.nio.file.Path::toFile).toArray(File[]::new))
            if (f.isFile()) s.append(Files.readString(f.toPath()));
        return s.toString();
    }
}
