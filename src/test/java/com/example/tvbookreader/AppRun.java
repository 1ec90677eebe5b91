package com.example.tvbookreader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command, not a test: opens the app under Robolectric and serves uploads for
 * run.seconds, printing the status line and the book list whenever they change. Its name is
 * outside surefire's default includes, so only -Dtest=AppRun runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        // Reads the run.seconds system property, default 60. For example, -Drun.seconds=300 gives
        // 300000 ms.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("run.seconds", 60L);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = (TextView) controller.get().findViewById(R.id.status);
        ListView books = (ListView) controller.get().findViewById(R.id.book_list);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            // Runs the runOnUiThread posts from the server threads. Without this the status and
            // list would never change.
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder screen = new StringBuilder(status.getText()).append('\n');
            for (int i = 0; i < books.getCount(); i++) {
                screen.append("  ").append(books.getItemAtPosition(i)).append('\n');
            }
            // Prints only when the screen text differs from what was printed last.
            if (!screen.toString().equals(shown)) {
                shown = screen.toString();
                System.out.print(shown);
            }
            Thread.sleep(200);
        }
        // Stopping the activity stops the server and frees the port.
        controller.pause().stop().destroy();
    }
}
