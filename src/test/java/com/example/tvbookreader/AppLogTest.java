/*
 * Checks that a crash on another thread leaves an "E Crash in thread" line and its stack trace in
 * the log, which requires AppLog.init to have installed its handler.
 */
package com.example.tvbookreader;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
    @Test
    public void uncaughtExceptionIsRecorded() throws Exception {
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        }, "crasher");
        crashing.start();
        // The uncaught handler runs on the dying thread, so it has finished writing once join
        // returns.
        crashing.join();
        String log = AppLog.readAll();
        assertTrue(log, log.contains("E Crash in thread crasher")
                && log.contains("java.lang.IllegalStateException: boom"));
    }
}
