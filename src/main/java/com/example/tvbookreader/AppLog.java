/*
 * Sends every message to logcat under one tag and, once init has run, also appends it as a
 * timestamped line to app.log in the app's files directory. init must come first: it sets the file
 * and puts a crash handler in front of the one already installed. Before init, messages reach
 * logcat only. readAll, clear and append are synchronized on the class, so a read or clear never
 * overlaps a half-written line.
 */
package com.example.tvbookreader;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 把运行和闪退日志写进 App 私有文件，供传书页面的日志页查看。 */
public final class AppLog {
    private static final String TAG = "TvBookReader";
    /**
     * Null until init. Shared by append, readAll and clear, so every caller in the process writes
     * to the same file.
     */
    private static File logFile;

    private AppLog() {}

    /** 指定日志文件，并在原有处理器之前记录未捕获的异常。 */
    public static synchronized void init(Context context) {
        logFile = new File(context.getFilesDir(), "app.log");
        // Captured before the new handler is set, so the chain reaches whatever handler was
        // installed earlier.
        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                // Goes through error, so the crash reaches logcat and the file with its stack
                // trace before the process is ended.
                error("Crash in thread " + thread.getName(), error);
                // The previous handler still runs, so the system ends the process as before.
                if (previous != null) previous.uncaughtException(thread, error);
            }
        });
    }

    public static void info(String message) {
        Log.i(TAG, message);
        append("I", message, null);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
        append("W", message, null);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
        append("E", message, error);
    }

    /** 返回全部日志文本；没有日志时返回空字符串。 */
    public static synchronized String readAll() {
        // Returns the empty string both before init and after clear has deleted the file.
        if (logFile == null || !logFile.isFile()) return "";
        try {
            InputStream input = new FileInputStream(logFile);
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                return output.toString("UTF-8");
            } finally {
                input.close();
            }
        } catch (IOException ignored) {
            return "";
        }
    }

    public static synchronized void clear() {
        // No new file is created here; the next append recreates it, because FileOutputStream
        // creates a missing file.
        if (logFile != null) logFile.delete();
    }

    private static synchronized void append(String level, String message, Throwable error) {
        // Nothing is kept before init, when there is no file yet.
        if (logFile == null) return;
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + level + " " + message + "\n"
                + (error == null ? "" : Log.getStackTraceString(error));
        try {
            // Opened in append mode for each line, so a crash right after still leaves it on disk.
            OutputStream output = new FileOutputStream(logFile, true);
            try {
                output.write(line.getBytes("UTF-8"));
            } finally {
                output.close();
            }
        } catch (IOException ignored) {
            // Logging must never break the caller.
        }
    }
}
