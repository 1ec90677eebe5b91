/*
 * Keeps an app-private folder of book copies and the per-book data stored in the "reader_settings"
 * preferences. Imports copy a file or stream under a cleaned, non-clashing name and then stamp the
 * book as active. Listing sorts books by those activity stamps, newest first. Deletion removes the
 * file and every preference key derived from its path, so progress and activity data are tied to a
 * book's absolute path.
 */
package com.example.tvbookreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** 管理 App 私有书库，并把书籍导入为独立副本。 */
public final class BookStore {
    private static final String PREFS = "reader_settings";
    /**
     * Holds the last activity stamp issued to any book, so that stamps keep rising across all
     * books.
     */
    private static final String ACTIVITY_SEQUENCE = "library_activity_sequence";

    private BookStore() {}

    /** 返回书库目录，首次访问时创建它。 */
    public static File getLibraryDir(Context context) {
        // The external app folder can be null when storage is unavailable, so internal storage is
        // used instead.
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        File dir = new File(base, "books");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** 判断文件是否为当前 Reader 支持的格式。 */
    public static boolean isSupported(File file) {
        // Locale.US keeps lowercasing independent of the device language, so "BOOK.EPUB" still
        // matches.
        String name = file.getName().toLowerCase(Locale.US);
        return name.endsWith(".txt") || name.endsWith(".epub") || name.endsWith(".mobi");
    }

    /** 列出书库中支持的书，按最近活动时间倒序，时间相同时按文件名排序。 */
    public static List<File> listBooks(Context context) {
        File[] files = getLibraryDir(context).listFiles();
        List<File> books = new ArrayList<File>();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && isSupported(file)) books.add(file);
            }
        }
        final SharedPreferences preferences =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Collections.sort(books, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                // A book never marked active falls back to its modification time. Both values are
                // milliseconds: a stamp of 5000 beats a lastModified of 4000.
                long leftActivity = preferences.getLong(activityKey(left), left.lastModified());
                long rightActivity = preferences.getLong(activityKey(right), right.lastModified());
                // The right value comes first so larger stamps sort earlier, giving newest first.
                int order = Long.compare(rightActivity, leftActivity);
                if (order != 0) return order;
                return left.getName().compareToIgnoreCase(right.getName());
            }
        });
        return books;
    }

    /** 生成按书隔离的进度键。 */
    public static String progressKey(File book) {
        // The key comes from the absolute path, so a copy stored under another name starts with no
        // saved position.
        return "book_position_" + Integer.toHexString(book.getAbsolutePath().hashCode());
    }

    /** 从 App 私有书库删除一本书和相关本地进度。 */
    public static boolean deleteBook(Context context, File book) {
        if (book == null) return false;
        try {
            File library = getLibraryDir(context).getCanonicalFile();
            File target = book.getCanonicalFile();
            // Canonical forms resolve ".." and links, so only a regular file directly inside the
            // library folder can be deleted.
            if (!library.equals(target.getParentFile()) || !target.isFile()) return false;
            if (!target.delete()) return false;
            String key = progressKey(target);
            // Removes the position, chapter, offset, fraction, bookmark and activity keys built
            // from the same path. apply() writes in the background.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove(key).remove(key + "_chapter").remove(key + "_offset")
                    .remove(key + "_fraction").remove(key + "_bookmarks_v1")
                    .remove(activityKey(target))
                    .apply();
            return true;
        } catch (IOException ignored) { return false; }
    }

    /** 复制文件到 App 书库。 */
    public static File importFile(Context context, File source) throws IOException {
        File target = uniqueTarget(getLibraryDir(context), sanitize(source.getName()));
        // The opened source stream is closed by copy(), including when copying fails.
        copy(new FileInputStream(source), target);
        markBookActive(context, target);
        return target;
    }

    /** 从输入流导入文件到 App 书库。 */
    public static File importStream(Context context, String name, InputStream input)
            throws IOException {
        File target = uniqueTarget(getLibraryDir(context), sanitize(name));
        copy(input, target);
        markBookActive(context, target);
        return target;
    }

    /** 把书移到本地“上次阅读”列表前面；用单调递增序列避免同毫秒排序错乱。 */
    public static synchronized void markBookActive(Context context, File book) {
        if (book == null) return;
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long previous = preferences.getLong(ACTIVITY_SEQUENCE, 0L);
        // The stamp stays strictly above the previous one even in the same millisecond or after
        // the clock goes back. For example, previous 1000 and current time 1000 give 1001.
        long next = Math.max(System.currentTimeMillis(), previous + 1);
        // commit() writes before returning. The method is synchronized so two calls cannot read
        // the same previous stamp.
        preferences.edit()
                .putLong(ACTIVITY_SEQUENCE, next)
                .putLong(activityKey(book), next)
                .commit();
    }

    /** 递归导入目录里支持的书，返回成功导入数量。 */
    public static int importFolder(Context context, File folder) {
        if (folder == null || !folder.isDirectory()) return 0;
        int count = 0;
        File[] files = folder.listFiles();
        if (files == null) return 0;
        for (File file : files) {
            // Subfolders add their own counts. A file whose copy throws is skipped and not
            // counted.
            if (file.isDirectory()) count += importFolder(context, file);
            else if (isSupported(file)) {
                try { importFile(context, file); count++; } catch (IOException ignored) {}
            }
        }
        return count;
    }

    /** 默认导入目录：外部存储根目录下的 Books。 */
    public static File defaultImportFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Books");
    }

    private static File uniqueTarget(File directory, String name) {
        File candidate = new File(directory, name);
        if (!candidate.exists()) return candidate;
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 makes a name like ".txt" count as having no extension. "book.txt"
        // becomes "book (2).txt", then "book (3).txt".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int index = 2;
        while (candidate.exists()) candidate = new File(directory, base + " (" + (index++) + ")" + ext);
        return candidate;
    }

    private static String sanitize(String name) {
        // getName() drops any directory part of the given name. Reserved characters then become
        // underscores, so "a:b?.txt" becomes "a_b_.txt".
        String safe = name == null ? "book.txt" : new File(name).getName();
        return safe.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private static String activityKey(File book) {
        return "book_activity_" + Integer.toHexString(book.getAbsolutePath().hashCode());
    }

    private static void copy(InputStream input, File target) throws IOException {
        OutputStream output = null;
        try {
            output = new FileOutputStream(target);
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        } catch (IOException error) {
            // A partial copy must not stay in the library as a book.
            target.delete();
            // The original error is rethrown after the partial file is removed, so callers still
            // see the failure.
            throw error;
        } finally {
            // The nested finally closes the output even if closing the input throws.
            try { input.close(); } finally { if (output != null) output.close(); }
        }
    }
}
