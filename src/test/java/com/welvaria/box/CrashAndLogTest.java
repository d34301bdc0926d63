/*
 * Checks the app's failure paths under Robolectric. The default uncaught-exception handler must
 * write a report of device data and the stack, kill the process and start a crash screen that
 * shows, copies and restarts. Log.write must put stack traces into a dated file under the app data
 * folder and toast its path, or put a plain message into a file named by the time. The language
 * table must follow the default locale read at app start.
 */
package com.welvaria.box;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Process;
import android.view.Window;

import com.welvaria.app.App;
import com.welvaria.app.util.CrashHandler;
import com.welvaria.app.util.Log;
import com.welvaria.box.pages.HomePage;
import com.welvaria.util.file.FileUtils;
import com.welvaria.util.time.TimeUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class CrashAndLogTest extends AppTestBase {

    /** assertExits for the crash handler, whose catch-all would swallow the held-back exit. */
    private static boolean exits(Runnable action) {
        // A one-element array lets the anonymous manager set the flag, because inner classes can
        // only capture effectively final locals.
        boolean[] exited = {false};
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // The exit is recorded before throwing, so the flag still proves System.exit was
                // reached even when the handler's catch-all swallows the SecurityException.
                exited[0] = true;
                throw new SecurityException("exit " + status);
            }

            // Every other permission is allowed, so the manager blocks nothing but exit while the
            // action runs.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            action.run();
        } catch (SecurityException ignored) {
        } finally {
            // Restoring the previous manager in finally lets later tests exit and install managers
            // again, even if the action threw something else.
            System.setSecurityManager(old);
        }
        return exited[0];
    }

    @Test
    public void uncaughtExceptionWritesReportAndOpensCrashScreen() {
        Thread worker = new Thread("worker");
        Throwable boom = new IllegalStateException("boom");
        // Calls the handler the app installed directly, on a thread that never runs; exits is true
        // only if the handler reached System.exit.
        assertTrue(exits(() -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(worker, boom)));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        File[] reports = new File(app.getExternalFilesDir(null), "crash").listFiles();
        // Exactly one report lands in the crash folder, named by the crash time as
        // year_month_day-hour_minute_second.
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().matches("crash_\\d{4}_\\d\\d_\\d\\d-\\d\\d_\\d\\d_\\d\\d\\.txt"));
        String report = FileUtils.readString(reports[0]);
        assertTrue(report.startsWith("************* 设备信息 ****************\n崩溃时间"));
        // The report carries the SDK level that Robolectric runs the test on.
        assertTrue(report.contains("SDK版本---------> 35\n"));
        assertTrue(report.contains("************* 异常堆栈 ****************\n\njava.lang.IllegalStateException: boom\n"));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashHandler.CrashActiviy.class.getName(), intent.getComponent().getClassName());
        Activity crash = start(intent);
        // The crash screen shows the report text and then its title.
        assertEquals(List.of(report, "应用崩溃日志"), texts(crash.getWindow().getDecorView()));
        // Options item 0 copies the whole report to the clipboard, and item 1 opens a dialog.
        crash.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0);
        assertEquals(report, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        crash.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0);
        assertEquals("联系作者", texts(latestDialogView()).get(0));

        // Back on the crash screen exits, starts MainActivity through a launcher intent and
        // finishes itself.
        assertExits(crash::onBackPressed);
        Intent restart = shadowOf(crash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(crash.isFinishing());
    }

    @Test
    public void logWritesDatedFilesAndShowsThePath() {
        launch(launcherIntent());
        long now = System.currentTimeMillis();
        Log.write(new IllegalStateException("first"));
        Log.write(new IllegalArgumentException("second"));
        // Running the queued main-looper work lets the write finish and the toast appear before
        // the checks.
        idle();
        // Both exceptions go to one file per day at logs/yyyy/MM/dd.txt under DIR_APP_DATA. Each
        // entry is a [HH:mm:ss] stamp, the exception line and then its trace, which the DOTALL .*
        // spans.
        String day = "/logs/" + TimeUtils.formatTime("yyyy/MM/dd", now) + ".txt";
        String text = FileUtils.readString(new File(App.DIR_APP_DATA + day));
        assertTrue(text.matches("(?s)\\[\\d\\d:\\d\\d:\\d\\d] java.lang.IllegalStateException: first\n.*"
                + "\n\\[\\d\\d:\\d\\d:\\d\\d] java.lang.IllegalArgumentException: second\n.*"));
        assertEquals("捕获到运行异常，已写出日志：" + day, ShadowToast.getTextOfLatestToast());

        // A plain message goes to DIR_APP_LOG/yyyy_MM_dd/HH_mm_ss.txt instead, holding only the
        // stamp and the text with no trailing newline.
        Log.write("pack failed");
        File[] files = new File(App.DIR_APP_LOG, TimeUtils.formatTime("yyyy_MM_dd", now)).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d\\d_\\d\\d_\\d\\d\\.txt"));
        assertTrue(FileUtils.readString(files[0]).matches("\\[\\d\\d:\\d\\d:\\d\\d] pack failed"));
    }

    @Test
    public void languagePackFollowsTheLocale() {
        Locale old = Locale.getDefault();
        try {
            // restartApp reloads the language pack, so the locale must be set before it.
            Locale.setDefault(Locale.CHINA);
            restartApp();
            HomePage home = home();
            assertTrue(texts(home.getActivity().getWindow().getDecorView())
                    .containsAll(List.of("UUID生成器", "颜色选择器", "正则表达式", "批量生成随机 UUID，点击即可复制")));
            Locale.setDefault(Locale.GERMANY);
            restartApp();
            // Under Locale.GERMANY the lookup gives the English text, and a key with no entry
            // gives "unknown".
            assertEquals("UUID Generator", App.langs.get("uuid_generator"));
            assertEquals("unknown", App.langs.get("no_such_text"));
        } finally {
            // The old default is restored so other tests run in their usual locale.
            Locale.setDefault(old);
        }
    }
}
