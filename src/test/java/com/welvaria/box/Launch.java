/*
 * Runs both launch paths from a launcher intent and prints each screen's texts to standard output.
 * On a first run the app shows a dialog, then the welcome page, then home with all six tools, and
 * it saves its settings file. Once that settings file exists, a launch goes straight to a single
 * home page.
 */
package com.welvaria.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.welvaria.app.App;
import com.welvaria.box.pages.HomePage;
import com.welvaria.box.pages.WelcomePage;
import com.welvaria.page.base.BasePage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

/**
 * The start command: launches the app from the launcher as a user would and prints each screen it
 * shows. It is also the start's test.
 */
public class Launch extends AppTestBase {

    private static final List<String> TOOLS = List.of("Text Editor", "App Manager", "UUID Generator",
            "Color Picker", "Regular Expression", "Network Request");

    @Test
    public void firstRunShowsWelcomeThenHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        // The first-run dialog must be accepted with the ok string before the welcome page starts.
        print("first-run dialog", latestDialogView());
        click(latestDialogView(), app.getString(R.string.ok));
        Activity welcome = startNext(main);
        assertTrue(print(welcome) instanceof WelcomePage);
        click(welcome.getWindow().getDecorView(), null, R.id.hxButton);
        Activity home = startNext(welcome);
        assertTrue(print(home) instanceof HomePage);
        assertTrue(texts(home.getWindow().getDecorView()).containsAll(TOOLS));
        // Passing the first run writes the settings file that laterRunGoesStraightHome creates by
        // hand.
        assertTrue(new File(App.APP_SETTINGS_PATH).exists());
    }

    @Test
    public void laterRunGoesStraightHome() {
        App.settingManager.saveTo(App.APP_SETTINGS_PATH);
        restartApp();
        Activity home = startNext(launch(launcherIntent()).get());
        assertTrue(print(home) instanceof HomePage);
        // Only one page is registered, so no welcome page was pushed before home.
        assertEquals(1, BasePage.PAGES.size());
    }

    private static BasePage print(Activity a) {
        BasePage page = page(a);
        // An activity without a page is printed under its class name.
        print(page == null ? a.getClass().getSimpleName() : page.getClass().getSimpleName(), a.getWindow().getDecorView());
        return page;
    }

    private static void print(String screen, View root) {
        System.out.println("== " + screen + " ==");
        // Continuation lines of multi-line texts are indented so they stay under their screen
        // heading.
        for (String t : texts(root)) System.out.println("  " + t.replace("\n", "\n  "));
    }
}
