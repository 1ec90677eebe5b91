/*
 * Tests BookStore against a real app context under Robolectric. It covers list order, where
 * activity marks and file times compete and non-book files are left out, numbering of a clashing
 * name, and deletion, which refuses files outside the library and removes the book's progress
 * keys.
 */
package com.example.tvbookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listsNewestActivityFirstWithFileTimeFallback() throws Exception {
        File library = BookStore.getLibraryDir(context);
        File old = new File(library, "old.txt");
        // A modification time of 1000 ms puts old.txt behind every book that is imported or
        // marked.
        assertTrue(old.createNewFile() && old.setLastModified(1000L));
        File a = importText("a.txt");
        importText("b.txt");
        File future = new File(library, "future.epub");
        // A file time one day ahead outranks any activity mark made during the test.
        assertTrue(future.createNewFile()
                && future.setLastModified(System.currentTimeMillis() + 86400000L));
        // A pdf inside the library must not appear in the list.
        assertTrue(new File(library, "notes.pdf").createNewFile());
        BookStore.markBookActive(context, a);
        // future.epub leads on its file time. a.txt was marked after b.txt was imported, so it
        // comes before it. old.txt is last, and notes.pdf is absent.
        assertEquals("[future.epub, a.txt, b.txt, old.txt]", names(BookStore.listBooks(context)));
    }

    @Test
    public void secondCopyOfANameGetsANumber() throws Exception {
        // The directory part is dropped, so this first import is stored as "书.txt" and the next
        // one clashes with it.
        importText("dir/书.txt");
        assertEquals("书 (2).txt", importText("书.txt").getName());
    }

    @Test
    public void deleteRefusesOutsideFilesAndDropsTheBooksKeys() throws Exception {
        File outside = new File(context.getFilesDir(), "outside.txt");
        assertTrue(outside.createNewFile());
        // A file in the files directory but outside the library is refused and left in place.
        assertFalse(BookStore.deleteBook(context, outside));
        assertTrue(outside.exists());

        File book = importText("a.txt");
        SharedPreferences preferences =
                context.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
        String key = BookStore.progressKey(book);
        // Stores both the progress key and its "_chapter" companion, so the delete can be checked
        // for removing both.
        preferences.edit().putInt(key, 5).putInt(key + "_chapter", 2).commit();
        assertTrue(BookStore.deleteBook(context, book));
        assertFalse(book.exists());
        assertFalse(preferences.contains(key) || preferences.contains(key + "_chapter"));
    }

    private File importText(String name) throws IOException {
        // Every imported book holds a single byte.
        return BookStore.importStream(context, name, new ByteArrayInputStream(new byte[]{'x'}));
    }

    private static String names(List<File> books) {
        List<String> names = new ArrayList<String>();
        for (File book : books) names.add(book.getName());
        return names.toString();
    }
}
