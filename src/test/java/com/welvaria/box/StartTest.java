/*
 * Tests the app's start paths under Robolectric. Declining the first-run dialog must end the
 * process and finish MainActivity. A BaseActivity whose page id is not in the page map must finish
 * and show a toast. The WelcomePage button must write the settings file and open HomePage.
 */
package com.welvaria.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.welvaria.app.App;
import com.welvaria.app.base.BaseActivity;
import com.welvaria.box.pages.HomePage;
import com.welvaria.box.pages.WelcomePage;
import com.welvaria.page.base.BasePage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class StartTest extends AppTestBase {

    @Test
    public void noOnTheWelcomeDialogEndsTheApp() {
        // setup() runs the activity up to resumed, so the first-run dialog is already showing when
        // the test clicks it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        // The "no" click calls System.exit, and assertExits turns that call into a passing check.
        assertExits(() -> click(latestDialogView(), app.getString(R.string.no)));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aPageActivityWhosePageIsGoneFinishes() {
        // As after the process was ended: the page map no longer holds the page of the saved id.
        ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class,
                new Intent().putExtra("id", "gone")).create();
        assertTrue(c.get().isFinishing());
        assertEquals("页面为空！", ShadowToast.getTextOfLatestToast());
        c.destroy();
    }

    @Test
    public void welcomeButtonSavesSettingsAndOpensHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        // startPage only asks main to start the page's activity; startNext then idles the looper
        // until that request appears and starts the activity itself.
        BasePage.pageManager.startPage(main, new WelcomePage(), new Intent());
        Activity welcome = startNext(main);
        // The settings file must be missing before the click, so that its presence afterwards
        // proves the button wrote it.
        assertTrue(!new File(App.APP_SETTINGS_PATH).exists());
        click(welcome.getWindow().getDecorView(), app.getString(R.string.start_using_this_app));
        assertTrue(new File(App.APP_SETTINGS_PATH).exists());
        assertTrue(page(startNext(welcome)) instanceof HomePage);
        assertTrue(welcome.isFinishing());
    }
}
