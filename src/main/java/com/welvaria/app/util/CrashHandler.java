/*
 * Replaces the process-wide default uncaught exception handler so that a crash produces a text
 * report and shows it in the nested activity. The report holds the time, device maker and model,
 * Android release and SDK level, screen size, total RAM, app version and the stack trace. It is
 * saved to a timestamped file, and the activity is opened in a fresh task before the process is
 * killed. The handler that was installed before this class is the fallback whenever building the
 * report throws or the activity cannot be started. In the activity the user can select or copy the
 * text, and pressing back relaunches the app's launcher entry.
 */
package com.welvaria.app.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welvaria.R;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.file.FileUtils;
import com.welvaria.util.view.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 接管应用程序的崩溃回调功能
 */
public class CrashHandler {

    /**
     * Read when the class is initialised, which happens before the body of the first init call
     * runs, so it holds whatever handler was set before this class replaced it; it may be null.
     */
    public static final Thread.UncaughtExceptionHandler DEFAULT_UNCAUGHT_EXCEPTION_HANDLER
            = Thread.getDefaultUncaughtExceptionHandler();

    public static void init(Application application) {
        // With no directory given, reports go to a "crash" folder under the app's external files
        // directory.
        init(application, null);
    }

    /**
     * Each call installs a new handler that replaces the current default; a null or empty crashDir
     * selects the external files location.
     */
    public static void init(Application app, String crashDir) {

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    // Any Throwable raised while building or saving the report is passed to the
                    // previous handler along with the original exception, so the crash still
                    // reaches that handler's handling.
                    tryUncaughtException(t, e);
                } catch (Throwable error) {
                    error.printStackTrace();
                    if (DEFAULT_UNCAUGHT_EXCEPTION_HANDLER != null) {
                        DEFAULT_UNCAUGHT_EXCEPTION_HANDLER.uncaughtException(t, e);
                    }
                }
            }

            private void tryUncaughtException(Thread t, Throwable e) {
                // 创建格式化对象
                SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss");
                // One timestamp serves both the file name and the report; the pattern uses
                // underscores and a dash, so the name has no colons.
                long time = System.currentTimeMillis();
                String timeStr = format.format(new Date(time));
                File file;
                if (TextUtils.isEmpty(crashDir)) {
                    File dir = new File(app.getExternalFilesDir(null), "crash");
                    file = new File(dir, "crash_" + timeStr + ".txt");
                } else {
                    file = new File(new File(crashDir), "crash_" + timeStr + ".txt");
                }

                // These defaults stay if the package lookup fails, so the report still shows
                // "unknown" and 0.
                String versionName = "unknown";
                long versionCode = 0;
                try {
                    PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                    versionName = packageInfo.versionName;
                    // From API 28 the long version code is read; older releases only have the int
                    // field.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        versionCode = packageInfo.getLongVersionCode();
                    } else {
                        versionCode = packageInfo.versionCode;
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }

                // The trace is rendered into a string so the same text can go to both the file and
                // the intent extra.
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
                String stackTraceStr = stringWriter.toString();
                printWriter.close();

                StringBuilder msgBuilder = new StringBuilder();
                // "?*?" remains if the display metrics cannot be read; real metrics include system
                // bars, giving values such as "1080*2400".
                String windowSize = "?*?";
                try {
                    WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics dm = new DisplayMetrics();
                    wm.getDefaultDisplay().getRealMetrics(dm);
                    windowSize = dm.widthPixels + "*" + dm.heightPixels;
                } catch (Throwable ignored) {
                }
                msgBuilder
                        .append("************* 设备信息 ****************\n")
                        .append("崩溃时间--------> ").append(timeStr).append("\n")
                        .append("设备制造商-----> ").append(Build.MANUFACTURER).append("\n")
                        .append("设备型号--------> ").append(Build.MODEL).append("\n")
                        .append("安卓版本---------> ").append(Build.VERSION.RELEASE).append("\n")
                        .append("屏幕分辨率----->").append(windowSize).append("\n");
                // The RAM line is optional: if the lookup or formatting throws, the line is left
                // out rather than aborting the report.
                try {
                    msgBuilder
                            .append("系统运行内存->")
                            .append(FileUtils.formatFileSize(getSystemMemorySize(app))).append("\n");
                } catch (Throwable ignored) {
                }
                msgBuilder
                        .append("SDK版本---------> ").append(Build.VERSION.SDK_INT).append("\n")
                        .append("应用版本名称-> ").append(versionName).append("\n")
                        .append("应用版本--------> ").append(versionCode).append("\n")
                        .append("************* 异常堆栈 ****************\n")
                        .append("\n").append(stackTraceStr);
                String crashLog = msgBuilder.toString();
                // A failed write is ignored; the report still reaches the activity through the
                // intent.
                try {
                    writeFile(file, crashLog);
                } catch (IOException ignored) {
                }

                // 启动崩溃捕获页面
                Intent intent = new Intent(app, CrashActiviy.class);
                // NEW_TASK is required because the start comes from an application context;
                // CLEAR_TASK drops the crashed activities so the report opens alone.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(CrashActiviy.EXTRA_CRASH_INFO, crashLog);
                try {
                    app.startActivity(intent);
                    // The process is ended right after the start is requested, so the crashed
                    // state does not keep running; System.exit follows in case killProcess
                    // returns.
                    Process.killProcess(Process.myPid());
                    System.exit(0);
                } catch (ActivityNotFoundException error) {
                    error.printStackTrace();
                    if (DEFAULT_UNCAUGHT_EXCEPTION_HANDLER != null) {
                        DEFAULT_UNCAUGHT_EXCEPTION_HANDLER.uncaughtException(t, e);
                    }
                }
            }

            // Creates missing parent folders, then overwrites the file with the report in the
            // platform default charset. The results of mkdirs and createNewFile are not checked,
            // so a failure shows up as an IOException from the stream.
            private void writeFile(File file, String msg) throws IOException {
                File parentFile = file.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    parentFile.mkdirs();
                }
                file.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(msg.getBytes());
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }

        });
    }

    /**
     * Returns total physical memory in bytes as reported by ActivityManager; the crash report
     * formats it for its RAM line.
     */
    public static long getSystemMemorySize(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info.totalMem;
    }

    /**
     * 崩溃提示页面
     */
    public static final class CrashActiviy extends AppCompatActivity implements MenuItem.OnMenuItemClickListener {

        /**
         * Key of the extra that carries the full report text from the handler to this activity.
         */
        private static final String EXTRA_CRASH_INFO = "crashInfo";

        /**
         * Report text kept for the copy action; it is null if the activity was started without the
         * extra.
         */
        private String mLog;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTheme(R.style.Theme_AppCompat_DayNight);
            setTitle("应用崩溃日志");
            Intent intent = getIntent();
            mLog = intent.getStringExtra(EXTRA_CRASH_INFO);
            TextView textView = new TextView(this);
            textView.setTextSize(15);
            textView.setTextColor(ColorUtils.getTextColorPrimary(this));
            ScrollView scrollView = new ScrollView(this);
            scrollView.setFillViewport(true);
            // Padding of 8dp, converted with the system display density.
            int padding = dp2px(8);
            textView.setPadding(padding, padding, padding, padding);
            textView.setText(mLog);
            textView.setTextIsSelectable(true);
            // fillViewport lets a short log fill the screen, while a long one scrolls.
            scrollView.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            setContentView(scrollView);
        }

        @Override
        public void onBackPressed() {
            // Back does not return to the crashed app's stack; it restarts the app instead.
            restart();
        }

        private void restart() {
            // The launcher intent is null if the package has no launcher activity; in that case
            // the activity only finishes and the process ends.
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            finish();
            Process.killProcess(Process.myPid());
            System.exit(0);
        }

        private int dp2px(float dpValue) {
            final float scale = Resources.getSystem().getDisplayMetrics().density;
            // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 8dp at density 2.75
            // gives 22.5, which becomes 22.
            return (int) (dpValue * scale + 0.5f);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The ids match those given in onCreateOptionsMenu: 0 copies the report to the
            // clipboard, and 1 opens a contact dialog with a copy button.
            switch (item.getItemId()) {
                case 0: {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(getPackageName(), mLog);
                    clipboard.setPrimaryClip(clip);
                }
                break;
                case 1: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("联系作者");
                    builder.setMessage("作者：SampleDev\nQQ：10000000\n邮箱：dev@mail.example");
                    builder.setPositiveButton("复制", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                String msg = "作者：SampleDev\nQQ：10000000\n邮箱：dev@mail.example";
                                com.welvaria.util.text.TextUtils.setCopyText(CrashActiviy.this, msg);
                            } catch (Throwable e) {
                                // If copying throws, a short toast-style message is posted
                                // instead.
                                ViewUtils.postText(CrashActiviy.this, "连复制都报错了，自己截图看吧");
                            }
                        }
                    });
                    builder.create().show();
                }
            }
            // Returning false leaves the click unconsumed, so normal options-item handling still
            // runs.
            return false;
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            menu.add(Menu.NONE, 0, Menu.NONE, "复制").setOnMenuItemClickListener(this);
            menu.add(Menu.NONE, 1, Menu.NONE, "联系作者").setOnMenuItemClickListener(this);
            // Returning true makes the menu with its two entries show.
            return true;
        }

    }

}
