package com.welvaria.box;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvaria.app.App;
import com.welvaria.app.base.BaseActivity;
import com.welvaria.box.api.PackManager;
import com.welvaria.box.pages.HomePage;
import com.welvaria.page.base.BasePage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part for the app under Robolectric: permissions, the loader thread, starting
 * the activities the app asks for, and reading what a screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected App app;

    @Before
    public void keepNetworkLocal() {
        // The update check's address is reached through a proxy on this machine, never outside.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
    }

    @Before
    public void resetHost() {
        // Robolectric keeps static fields between tests of one sandbox: a new run starts clean.
        BasePage.PAGES.clear();
        BasePage.CURRENT_PAGE = null;
        BasePage.CURRENT_ACTIVITY = null;
        BaseActivity.activitys.clear();
        BaseActivity.datas.clear();
        HomePage.start_intent = null;
        for (Map<?, ?> m : List.<Map<?, ?>>of(PackManager.packs, PackManager.paths, PackManager.manifests)) m.clear();
        app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
    }

    /** Starts the app again as after a process restart: App.onCreate reads the settings anew. */
    protected void restartApp() {
        resetHost();
        app.onCreate();
    }

    /** Starts MainActivity from the launcher intent; answers the first-run dialog with OK. */
    protected ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        if (!App.HAS_SETTING_FILE) click(latestDialogView(), app.getString(R.string.ok));
        return c;
    }

    protected static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.welvaria.box", MainActivity.class.getName());
    }

    /** Runs the main looper until the activity asks for another one, then starts that one. */
    protected Activity startNext(Activity from) {
        Intent next = null;
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
            idle();
            next = shadowOf(from).getNextStartedActivity();
            if (next == null) sleep(10);
        }
        if (next == null) throw new AssertionError("no activity started by " + from);
        return start(next);
    }

    protected Activity start(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** Launches the app (first run goes through WelcomePage) and returns the HomePage. */
    protected HomePage home() {
        Activity a = startNext(launch(launcherIntent()).get());
        BasePage page = page(a);
        if (!(page instanceof HomePage)) {
            click(a.getWindow().getDecorView(), null, R.id.hxButton);
            page = page(startNext(a));
        }
        return (HomePage) page;
    }

    protected static BasePage page(Activity a) {
        for (Map.Entry<BasePage, BaseActivity> e : BaseActivity.activitys.entrySet())
            if (e.getValue() == a) return e.getKey();
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what should end the process; System.exit is held back and reported instead. */
    protected static void assertExits(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            action.run();
            throw new AssertionError("the app did not end");
        } catch (SecurityException e) {
            // System.exit was called.
        } finally {
            System.setSecurityManager(old);
        }
    }

    protected static View latestDialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new AssertionError("no dialog shown");
        return d.getWindow().getDecorView();
    }

    /** Finds the shown view with this text (or this id) and clicks it. */
    protected static View click(View root, String text) {
        return click(root, text, 0);
    }

    protected static View click(View root, String text, int id) {
        View v = id != 0 ? root.findViewById(id) : find(root, text);
        if (v == null) throw new AssertionError("nothing shows " + text + " in " + texts(root));
        // A text inside a clickable row is clicked through its row.
        View target = v;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        (target.hasOnClickListeners() ? target : v).performClick();
        idle();
        return v;
    }

    protected static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** The texts a user sees in this view tree, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
