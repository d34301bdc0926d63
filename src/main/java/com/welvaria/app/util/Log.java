/*
 * Appends timestamped entries to text files under the app log directory, creating folders as
 * needed. Existing file content is kept ahead of the new entry, so each file reads in time order.
 * Exception entries go to one file per day inside a year/month folder, and a notice with the file
 * path is posted on the current page. Plain text entries go to a per-day folder with one file per
 * second. Each write reads the whole file back and rewrites it.
 */
package com.welvaria.app.util;

import com.welvaria.app.App;
import com.welvaria.page.base.BasePage;
import com.welvaria.util.file.FileUtils;
import com.welvaria.util.time.TimeUtils;
import com.welvaria.util.view.ViewUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {

    /**
     * 写出日志
     */
    public static void write(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        // Each entry starts with the time of day in brackets, followed by the full stack trace.
        String logText = "[" + TimeUtils.formatTime("HH:mm:ss", System.currentTimeMillis()) + "] " + stringWriter.toString();
        printWriter.close();

        // The yyyy/MM pattern nests the day file in a year folder and then a month folder.
        File dir = new File(App.DIR_APP_LOG, TimeUtils.formatTime("yyyy/MM", System.currentTimeMillis()));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, TimeUtils.formatTime("dd", System.currentTimeMillis()) + ".txt");
        if (file.exists()) {
            logText = FileUtils.readString(file) + "\n" + logText;
        }
        FileUtils.writeString(file, logText);
        if (BasePage.CURRENT_ACTIVITY != null) {
            // The path is shortened by cutting off the length of the app data directory, which
            // relies on the log directory lying inside it.
            ViewUtils.postText(BasePage.CURRENT_ACTIVITY, "捕获到运行异常，已写出日志：" + file.getAbsolutePath().substring(App.DIR_APP_DATA.length()));
        }
    }

    public static void write(CharSequence s) {
        String logText = "[" + TimeUtils.formatTime("HH:mm:ss", System.currentTimeMillis()) + "] " + s;

        File dir = new File(App.DIR_APP_LOG, TimeUtils.formatTime("yyyy_MM_dd", System.currentTimeMillis()));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Files are named by second, so only entries from the same second share a file and get
        // appended together.
        File file = new File(dir, TimeUtils.formatTime("HH_mm_ss", System.currentTimeMillis()) + ".txt");
        if (file.exists()) {
            logText = FileUtils.readString(file) + "\n" + logText;
        }
        FileUtils.writeString(file, logText);
    }

}
