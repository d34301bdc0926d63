/*
 * Drives the home page. The category tabs filter the tool cards, and the drawer and header buttons
 * start further pages or outside view intents. A closable tip and an old-builds dialog keep their
 * state in settings across restarts. The back key goes from closing the drawer, to a warning, to
 * exit. An incoming share intent offers the pack-supplied IntentReceiver classes that accept its
 * type. Each test takes the home page from home() and calls restartApp() when stored state must be
 * read again.
 */
package com.welvaria.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.welvaria.app.App;
import com.welvaria.box.api.PackManager;
import com.welvaria.box.api.intent.IntentReceiver;
import com.welvaria.box.pages.HomePage;
import com.welvaria.box.pages.HxSettingPage;
import com.welvaria.box.pages.MarkdownPage;
import com.welvaria.box.pages.PackManagerPage;
import com.welvaria.box.ui.TaskManagerActivity;
import com.welvaria.pack.page.UuidGeneratorPage;
import com.welvaria.page.base.BasePage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;

public class HomePageTest extends AppTestBase {

    /**
     * The six cards the all tab shows, which are also the set every tab's expectation is checked
     * against.
     */
    private static final List<String> TOOLS = List.of("Text Editor", "App Manager", "UUID Generator",
            "Color Picker", "Regular Expression", "Network Request");

    @Test
    public void tabsShowTheToolsOfTheirTypeAndACardOpensItsTool() {
        HomePage home = home();
        View root = home.getRootView();
        String[] tabs = {"全部", "编程", "系统", "文本", "图片", "其他"};
        // Expected cards per tab, matched by index with tabs; the last two tabs show none.
        List<List<String>> shown = List.of(TOOLS, List.of("Text Editor"), List.of("App Manager"),
                List.of("Text Editor", "UUID Generator"), List.of(), List.of());
        // Walking from the last tab back to the first makes the final click return to the all tab,
        // so each filter is checked right after another one has narrowed the list.
        for (int i = tabs.length - 1; i >= 0; i--) {
            click(root, tabs[i]);
            List<String> texts = texts(root);
            // The message carries the tab and the tool, so a failure names the card that was
            // wrong.
            for (String tool : TOOLS) assertEquals(tabs[i] + " " + tool, shown.get(i).contains(tool), texts.contains(tool));
        }
        click(root, "UUID Generator");
        // A card click starts an activity whose page is the tool's own page.
        assertTrue(page(startNext(home.getActivity())) instanceof UuidGeneratorPage);
    }

    @Test
    public void drawerOpensPackManagerTaskManagerAndSettings() {
        HomePage home = home();
        Activity a = home.getActivity();
        View root = home.getRootView();
        // The drawer is opened through the left_page view; its entries are then found under the
        // same root view.
        click(root, null, R.id.left_page);
        click(root, "功能包管理");
        assertTrue(page(startNext(a)) instanceof PackManagerPage);
        click(root, "设置");
        assertTrue(page(startNext(a)) instanceof HxSettingPage);
        click(root, "任务管理器");
        // The task manager is a plain activity with no page, so the activity itself is checked.
        assertTrue(startNext(a) instanceof TaskManagerActivity);
    }

    @Test
    public void documentAndAboutShowRenderedMarkdownWhoseLinksGoOut() {
        HomePage home = home();
        for (int id : new int[]{R.id.button_document, R.id.button_about}) {
            click(home.getRootView(), null, id);
            Activity a = startNext(home.getActivity());
            assertTrue(page(a) instanceof MarkdownPage);
            WebView web = (WebView) page(a).getContentView();
            // Firing onPageFinished lets the page load its rendered HTML, which the test reads
            // from the last loadDataWithBaseURL call.
            shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
            idle();
            String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
            assertTrue(html, html.contains("<h1>") && html.contains("<a href="));
            // A link the page overrides turns into an ACTION_VIEW intent with the same address as
            // data.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/x");
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://example.org/x", view.getDataString());
            // A link that no app opens shows the error and leaves the page running.
            shadowOf(app).checkActivities(true);
            // With checkActivities on, Robolectric throws ActivityNotFoundException when no
            // activity matches; the page catches it and toasts the exception text instead of
            // crashing.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "#top");
            idle();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("android.content.ActivityNotFoundException"));
            // Switching the check off again lets the next loop pass record its view intent
            // normally.
            shadowOf(app).checkActivities(false);
        }
    }

    @Test
    public void qqButtonsOpenTheGroupLink() {
        HomePage home = home();
        // Both buttons start a view intent to the same group web address.
        for (int id : new int[]{R.id.button_qq, R.id.button_goto_qq}) {
            click(home.getRootView(), null, id);
            Intent view = shadowOf(home.getActivity()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith("http://qm.qq.com/"));
        }
    }

    @Test
    public void closedPacksTipStaysHiddenAfterRestart() {
        HomePage home = home();
        click(home.getRootView(), null, R.id.close_get_more_functionality_packs);
        // The tip stays hidden after a restart, so the close is stored in settings and not just in
        // view state.
        assertEquals(View.GONE, home.findView(R.id.get_more_functionality_packs_layout).getVisibility());
        restartApp();
        home = home();
        assertEquals(View.GONE, home.findView(R.id.get_more_functionality_packs_layout).getVisibility());
    }

    @Test
    public void backClosesTheDrawerThenWarnsThenEndsTheApp() {
        HomePage home = home();
        Activity a = home.getActivity();
        click(home.getRootView(), null, R.id.left_page);
        back(a);
        // A null toast shows that the first back only closed the drawer.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(find(home.getRootView(), "设置"));
        back(a);
        // The second back only warns; the third exits through assertExits.
        assertEquals(app.getString(R.string.end_app_tips), ShadowToast.getTextOfLatestToast());
        assertExits(() -> back(a));
    }

    @Test
    public void oldBuildsDialogListsThemUntilClosed() {
        HomePage home = home();
        // With no older build installed, the dialog exists but is not shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        PackageInfo old = new PackageInfo();
        old.packageName = "com.welvaria.toolbox";
        old.applicationInfo = new ApplicationInfo();
        old.applicationInfo.packageName = old.packageName;
        old.applicationInfo.nonLocalizedLabel = "Old Toolbox";
        // Registers a fake older build with a readable label; after the restart the dialog lists
        // it under that label.
        shadowOf(app.getPackageManager()).installPackage(old);
        restartApp();
        home = home();
        click(latestDialogView(), "Old Toolbox");
        Intent delete = shadowOf(home.getActivity()).getNextStartedActivity();
        // Clicking an entry asks the system to uninstall that package through ACTION_DELETE with a
        // package: URI.
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.welvaria.toolbox", delete.getDataString());
        click(latestDialogView(), "关闭");
        // Closing clears CHECK_BETA_AND_OLD_VERSION, so the next launch skips the dialog even
        // though the old package is still installed.
        assertFalse(App.settingManager.getBoolean("CHECK_BETA_AND_OLD_VERSION"));
        restartApp();
        home();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void openWithOffersAcceptingPackReceivers() throws Exception {
        // Saving settings first makes the restart count as a later run, so the launch goes
        // straight home without the first-run dialog.
        App.settingManager.saveTo(App.APP_SETTINGS_PATH);
        restartApp();
        // The fake manifest names a class that does not exist and the two test receivers; the test
        // class loader stands in as the pack loader, so only the real classes load and the missing
        // one must not break the dialog.
        PackManager.manifests.put("com.example.pack", new JSONObject().put("intentReceivers",
                new JSONArray().put("com.example.pack.Missing").put(TextReceiver.class.getName()).put(ImageReceiver.class.getName())));
        PackManager.loaders.put("com.example.pack", TextReceiver.class.getClassLoader());
        // A text/plain share aimed at MainActivity makes the home page offer an open-with dialog.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi")
                .setClassName("com.welvaria.box", MainActivity.class.getName());
        HomePage home = (HomePage) page(startNext(launch(send).get()));
        View dialog = latestDialogView();
        assertTrue(texts(dialog).contains("打开方式"));
        // ImageReceiver accepts only image/png, so it is left out of the list for this text share.
        assertNull(find(dialog, "Image"));
        click(dialog, "Text");
        // The chosen receiver gets the current home page and the original share intent.
        assertSame(home, TextReceiver.page);
        assertEquals("hi", TextReceiver.intent.getStringExtra(Intent.EXTRA_TEXT));
        start(home.getActivity().getIntent()); // the home page created anew, as the page manager does
        // The recreated home page with the same intent shows no dialog a second time.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Sends a full back press, down and then up, and runs queued work so toasts and drawer changes
     * land before the checks.
     */
    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * The app creates this class itself from its name, so the static fields are the only way the
     * test can see the last call; they keep their values between tests in one JVM.
     */
    public static class TextReceiver implements IntentReceiver {
        static BasePage page;
        static Intent intent;

        public String getName() {
            return "Text";
        }

        public Drawable getIcon() {
            return null;
        }

        public boolean isEnabled(String action, Set<String> categories, String type) {
            // Only the MIME type decides; the action and categories are ignored.
            return "text/plain".equals(type);
        }

        public void onReceivIntent(BasePage p, Intent i) {
            page = p;
            intent = i;
        }
    }

    /**
     * Inherits the null icon and the recording onReceivIntent, and differs only in its name and
     * accepted type.
     */
    public static class ImageReceiver extends TextReceiver {
        public String getName() {
            return "Image";
        }

        public boolean isEnabled(String action, Set<String> categories, String type) {
            return "image/png".equals(type);
        }
    }
}
