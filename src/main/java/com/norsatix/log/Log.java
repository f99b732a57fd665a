/*
 * Each level method first appends to the current day's file, named by the pattern yyyyMMdd.log,
 * and then returns android.util.Log's result, so file output does not depend on isLoggable. One
 * synchronized method serializes all writes. A file error is only reported to android.util.Log as
 * a warning and is never thrown.
 */
package com.norsatix.log;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * android.util.Log に出力し、同じ行を &lt;files dir&gt;/logs/ のファイルにも追記するロガー。
 * setContext() が呼ばれるまでは android.util.Log にのみ出力する。
 */
public final class Log {

    private static final String LOG_DIR_NAME = "logs";

    private static File logDir;

    private Log() {
    }

    /**
     * ログファイルの出力先をアプリケーションのコンテキストから決める。
     */
    public static void setContext(Context context) {
        // Uses the application context's files directory; the logs subdirectory is created lazily
        // on the first write.
        logDir = new File(context.getApplicationContext().getFilesDir(), LOG_DIR_NAME);
    }

    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }

    public static int d(String tag, String msg) {
        return d(tag, msg, null);
    }

    public static int d(String tag, String msg, Throwable tr) {
        write("D", tag, msg, tr);
        return android.util.Log.d(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return i(tag, msg, null);
    }

    public static int i(String tag, String msg, Throwable tr) {
        write("I", tag, msg, tr);
        return android.util.Log.i(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        return w(tag, msg, null);
    }

    public static int w(String tag, Throwable tr) {
        return w(tag, "", tr);
    }

    public static int w(String tag, String msg, Throwable tr) {
        write("W", tag, msg, tr);
        return android.util.Log.w(tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return e(tag, msg, null);
    }

    public static int e(String tag, String msg, Throwable tr) {
        write("E", tag, msg, tr);
        return android.util.Log.e(tag, msg, tr);
    }

    private static synchronized void write(String level, String tag, String msg, Throwable tr) {
        File dir = logDir;
        // Skips the file when setContext has not run, or when the directory is missing and cannot
        // be created.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return;
        }
        Date now = new Date();
        // The same instant names the file and stamps the line, so an entry never lands in a file
        // whose date differs from its timestamp.
        String fileName = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log";
        PrintWriter writer = null;
        try {
            // The true flag opens the file for appending, so each day's file grows across calls
            // and process restarts.
            writer = new PrintWriter(new FileWriter(new File(dir, fileName), true));
            // Each line reads "<timestamp> E/TAG: msg", and any stack trace follows on the next
            // lines.
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                    + " " + level + "/" + tag + ": " + msg);
            if (tr != null) {
                tr.printStackTrace(writer);
            }
        } catch (IOException e) {
            android.util.Log.w("EXGATE_LOG", "Cannot write the log file.", e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
