/*
 * Exercises the settings reached from the home drawer, tapping through them as a user would, then
 * checks the settings JSON at App.APP_SETTINGS_PATH and, after restartApp, the look the app takes
 * on. Private helpers open the settings and background pages, feed picker results, set colour
 * dialog bars, drag seek bars and walk the view tree. json re-reads the file on each call, so each
 * assertion sees what was last saved. The background test also checks the scaled picture copy and
 * polls for the bitmap that a loader thread sets on the window.
 */
package com.welvaria.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatDelegate;

import com.welvaria.app.App;
import com.welvaria.app.util.Log;
import com.welvaria.box.pages.HomePage;
import com.welvaria.page.base.BasePage;
import com.welvaria.page.page.HxPage;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.file.FileUtils;
import com.welvaria.util.view.ViewUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The settings page as a new user finds it in the home drawer, its background page and window mode. */
public class SettingsTest extends AppTestBase {

    @Test
    public void dataFolderStoresTheTrimmedOneLinePath() throws Exception {
        click(root(settings(home())), app.getString(R.string.app_data_dir_path));
        EditText field = (EditText) find(latestDialogView(), App.DIR_APP_DATA);
        // Surrounding spaces and newlines are trimmed, and the inner newline becomes a space: "
        // /storage/emulated/0/My\nTools \n" is stored as "/storage/emulated/0/My Tools".
        field.setText("  /storage/emulated/0/My\nTools \n");
        click(latestDialogView(), app.getString(R.string.ok));
        assertEquals("/storage/emulated/0/My Tools", json().getString("APP_DATA_DIR_PATH"));
        assertEquals(app.getString(R.string.saved_successfully_restart), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void themeChoiceAppliesAtNextStart() throws Exception {
        RuntimeEnvironment.setQualifiers("+night"); // the system is in night mode
        int[] names = {R.string.follow_system, R.string.day, R.string.night};
        int[] modes = {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES};
        // The choice's index is the stored APP_THEME: 0 follows the system, 1 is day, 2 is night.
        for (int i = 0; i < 3; i++) {
            click(root(settings(home())), app.getString(R.string.theme_setting));
            click(latestDialogView(), app.getString(names[i]));
            assertEquals(i, json().getInt("APP_THEME"));
            restartApp();
            assertEquals(modes[i], AppCompatDelegate.getDefaultNightMode());
            // With the system in night mode, only the day choice (i == 1) leaves the page light.
            assertEquals(i != 1, ViewUtils.isDarkMode(settings(home())));
        }
    }

    @Test
    public void mainColourColoursTheBarsAtNextStart() throws Exception {
        click(root(settings(home())), app.getString(R.string.app_main_color));
        // A=255, R=0x12, G=0x34, B=0x56 stores 0xff123456, which as a Java int literal is negative
        // and so matches getInt.
        pickColour(255, 0x12, 0x34, 0x56);
        assertEquals(0xff123456, json().getInt("APP_MAIN_COLOR"));
        restartApp();
        HomePage home = home();
        Activity s = settings(home);
        assertEquals(0xff123456, ColorUtils.COLOR_PRIMARY);
        assertEquals(0xff123456, ((ColorDrawable) home.getActivity().findViewById(R.id.title_bar).getBackground()).getColor());
        assertEquals(0xff123456, s.getWindow().getStatusBarColor());
        click(root(s), app.getString(R.string.app_main_color));
        click(latestDialogView(), app.getString(R.string.n_default));
        // Choosing the default stores 0, and after a restart COLOR_PRIMARY is 0 too.
        assertEquals(0, json().getInt("APP_MAIN_COLOR"));
        restartApp();
        assertEquals(0, ColorUtils.COLOR_PRIMARY);
    }

    @Test
    public void windowModeShowsTheWindowButtonOnEveryPage() throws Exception {
        Activity s = settings(home());
        click(root(s), app.getString(R.string.window_mode));
        // A fresh settings file has auto update on, so one tap turns it off.
        click(root(s), app.getString(R.string.auto_update));
        assertTrue(json().getBoolean("WINDOW_MODE"));
        assertFalse(json().getBoolean("AUTO_UPDATE"));
        restartApp();
        HomePage home = home();
        assertEquals(View.VISIBLE, home.getActivity().findViewById(R.id.window).getVisibility());
        // The window button also shows on the settings page, not only on home.
        assertEquals(View.VISIBLE, windowButton(settings(home)).getVisibility());
    }

    @Test
    public void clearLogsEmptiesTheLogFolder() {
        // Writes an entry first, so the clear has something to remove; the folder itself is kept,
        // empty.
        Log.write("an old entry");
        click(root(settings(home())), app.getString(R.string.clear_log));
        click(latestDialogView(), app.getString(R.string.clear));
        File logs = new File(App.DIR_APP_LOG);
        assertTrue(logs.isDirectory());
        assertEquals(0, logs.list().length);
        assertEquals(app.getString(R.string.cleaning_succeeded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundPictureIsSavedAndDrawnBehindPages() throws Exception {
        File photo = new File(app.getCacheDir(), "photo.png");
        // An 800x200 picture; scaled to the 320 px screen width it keeps its 4:1 shape, giving
        // 320x80.
        Bitmap big = Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HomePage home = home();
        Activity b = backgroundPage(home);
        assertEquals(255, all(root(b), SeekBar.class).get(0).getProgress()); // no alpha stored yet
        pick(b, Uri.fromFile(photo));
        File copy = new File(App.DIR_APP_DATA, ".bg.png");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the size, with no pixels.
        BitmapFactory.decodeFile(copy.getPath(), size);
        assertEquals("320x80", size.outWidth + "x" + size.outHeight); // scaled down to the 320 px screen
        click(root(b), app.getString(R.string.select_color));
        pickColour(255, 0x20, 0x40, 0x60);
        // A tap at half the bar's width sets the alpha that is stored as 128.
        drag(all(root(b), SeekBar.class).get(0), 0.5f); // alpha
        // Leaving the page by back is what writes PAGE_BACKGROUND to the settings.
        b.onBackPressed();
        JSONObject bg = json().getJSONObject("PAGE_BACKGROUND");
        assertEquals(copy.getPath(), bg.getString("path"));
        assertEquals(0xff204060, bg.getInt("color"));
        assertEquals(128, bg.getInt("alpha"));

        restartApp();
        home = home();
        Bitmap shown = ((BitmapDrawable) windowBackground(home.getActivity())).getBitmap();
        assertEquals("320x80", shown.getWidth() + "x" + shown.getHeight());
        // Robolectric's bitmap description names the file it was decoded from, which shows the
        // window draws the saved copy.
        assertTrue(shadowOf(shown).getDescription().contains("Bitmap for file:" + copy.getPath()));

        b = backgroundPage(home);
        // An OK result with no data clears the picture path.
        pick(b, null); // the picker came back empty
        b.onBackPressed();
        assertFalse(json().getJSONObject("PAGE_BACKGROUND").has("path"));
        b = backgroundPage(home);
        pick(b, Uri.fromFile(photo));
        // Choosing no picture deletes the copy and removes the path.
        click(root(b), app.getString(R.string.no_background_picture));
        assertFalse(copy.exists());
        assertFalse(json().getJSONObject("PAGE_BACKGROUND").has("path"));
        Activity plain = settings(home);
        // Without a picture, the page's root has the plain window background colour.
        assertEquals(ColorUtils.getWindowBackgroundColor(plain), ((ColorDrawable) root(plain).getBackground()).getColor());
    }

    @Test
    public void pageManagerListsSwitchesAndClosesPages() throws Exception {
        // Window mode is put straight into the settings; the restart makes it take effect.
        App.settingManager.put("WINDOW_MODE", true);
        restartApp();
        HomePage home = home();
        Activity first = home.getActivity();
        Activity b = backgroundPage(home);
        windowButton(b).performClick();
        PopupWindow manager = shadowOf(app).getLatestPopupWindow();
        idle();
        String settings = app.getString(R.string.settings), bgTitle = app.getString(R.string.background_picture);
        // The manager lists its title, then one card per open page, in the order the pages were
        // opened.
        assertEquals(List.of("页面管理", "HomePage", settings, bgTitle), texts(manager.getContentView()));
        // Tapping a card's screenshot dismisses the manager and brings that page back in a new
        // activity, while the old activity finishes.
        card(manager, "HomePage").getChildAt(0).performClick(); // its screenshot
        assertFalse(manager.isShowing());
        Activity again = startNext(b);
        assertTrue(page(again) == home && first.isFinishing());

        click(root(again), null, R.id.window);
        manager = shadowOf(app).getLatestPopupWindow();
        idle();
        ((ViewGroup) card(manager, bgTitle).getChildAt(1)).getChildAt(1).performClick(); // its close button
        idle();
        assertTrue(b.isFinishing());
        // Closing a page also drops it from BasePage.PAGES.
        assertFalse(BasePage.PAGES.containsValue(page(b)));
        assertEquals(List.of("页面管理", "HomePage", settings), texts(manager.getContentView()));
    }

    private Activity settings(HomePage home) {
        View h = root(home.getActivity());
        click(h, null, R.id.left_page);
        click(h, app.getString(R.string.settings));
        return startNext(home.getActivity());
    }

    private Activity backgroundPage(HomePage home) {
        Activity s = settings(home);
        click(root(s), app.getString(R.string.background_picture));
        return startNext(s);
    }

    private void pick(Activity b, Uri uri) {
        click(root(b), app.getString(R.string.select_picture));
        Intent picker = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // An OK result with a null data intent stands for a picker that returned nothing.
        shadowOf(b).receiveResult(picker, Activity.RESULT_OK, uri == null ? null : new Intent().setData(uri));
        idle();
    }

    /** Drags the A, R, G and B bars of the shown colour dialog and presses OK. */
    private void pickColour(int... argb) {
        List<SeekBar> bars = all(latestDialogView(), SeekBar.class);
        // The dialog's first four bars are A, R, G and B, in that order.
        for (int i = 0; i < 4; i++) bars.get(i).setProgress(argb[i]);
        click(latestDialogView(), app.getString(R.string.ok));
    }

    private static void drag(View v, float fraction) {
        long t = SystemClock.uptimeMillis();
        // Touches at the given fraction of the width, halfway down, and lifts 50 ms later at the
        // same point.
        float x = v.getWidth() * fraction, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The window background, once the page's loader thread has set it. */
    private static Drawable windowBackground(Activity a) {
        Drawable drawn = null;
        // Tries up to 300 times, 10 ms apart (about 3 s); if no bitmap appears, the last
        // background is returned as it is.
        for (int i = 0; i < 300 && !((drawn = root(a).getBackground()) instanceof BitmapDrawable); i++) {
            sleep(10);
            idle();
        }
        return drawn;
    }

    /** An HxPage's top bar: back, title, window, menu. */
    private static View windowButton(Activity a) {
        // Page layout, then its child 0 and that child's child 0 (the top bar), then index 2: the
        // window button.
        return ((ViewGroup) ((ViewGroup) ((HxPage) page(a)).getPageLayout().getChildAt(0)).getChildAt(0)).getChildAt(2);
    }

    /** A page manager card: its screenshot, then its title and close button. */
    private static ViewGroup card(PopupWindow manager, String title) {
        // The title's grandparent is the card, whose children are the screenshot and the
        // title-and-close group.
        return (ViewGroup) find(manager.getContentView(), title).getParent().getParent();
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static JSONObject json() throws Exception {
        return new JSONObject(FileUtils.readString(new File(App.APP_SETTINGS_PATH)));
    }

    private static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Depth-first, parents before children, so get(0) is the first match in tree order.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }
}
