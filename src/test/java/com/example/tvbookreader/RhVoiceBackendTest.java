/*
 * Exercises RhVoiceBackend under Robolectric against the app's private "rhvoice" directory.
 * prepare() copies the voice data there and copies it again only when the stored data.version
 * differs. speak() refuses to run before prepare(), and shutdown() must not complete underneath a
 * speak call in progress.
 */
package com.example.tvbookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class RhVoiceBackendTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void prepareCopiesDataOncePerVersionAndFindsDasha() throws Exception {
        RhVoiceBackend backend = new RhVoiceBackend(context);
        backend.prepare();
        // This is the directory prepare() writes into, so the test can inspect and tamper with the
        // copied files.
        File root = context.getDir("rhvoice", Context.MODE_PRIVATE);
        File copied = new File(root, "languages/English/tok.fst");
        // The Dasha English 16000 Hz voice data must exist after the first copy.
        assertTrue(new File(root, "voices/Dasha-Eng/16000/voice.data").isFile());
        backend.shutdown();

        // Same version: the copy is kept as it is.
        write(copied, "changed");
        new RhVoiceBackend(context).prepare();
        assertEquals("changed", read(copied));

        // Another version: the data is copied again.
        write(new File(root, "data.version"), "older");
        // Because data.version no longer matches, prepare() overwrites the edited tok.fst with the
        // packaged contents again.
        new RhVoiceBackend(context).prepare();
        assertEquals("placeholder\n", read(copied));
    }

    @Test
    public void speakBeforePrepareFails() throws Exception {
        try {
            // A null sink is enough here because the call is expected to throw before any audio is
            // produced.
            new RhVoiceBackend(context).speak("Hello", null);
            fail("speak ran without an engine");
        } catch (IllegalStateException expected) {
            assertEquals("RHVoice Dasha 尚未准备好", expected.getMessage());
        }
    }

    @Test
    public void shutdownWaitsForARunningSpeak() throws Exception {
        final RhVoiceBackend backend = new RhVoiceBackend(context);
        backend.prepare();
        // speaking opens once the first audio block arrives. resume keeps the speaker parked
        // inside onAudio until the stopper has been started.
        final CountDownLatch speaking = new CountDownLatch(1);
        final CountDownLatch resume = new CountDownLatch(1);
        // A single-slot array lets the anonymous thread hand back any exception for the final
        // assertion.
        final Exception[] failure = new Exception[1];
        Thread speaker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    backend.speak("one two three", new RhVoiceBackend.AudioSink() {
                        @Override
                        public boolean onSampleRate(int rate) {
                            return true;
                        }

                        @Override
                        public boolean onAudio(short[] samples) {
                            speaking.countDown();
                            try {
                                resume.await();
                            } catch (InterruptedException error) {
                                return false;
                            }
                            return true;
                        }
                    });
                } catch (Exception error) {
                    failure[0] = error;
                }
            }
        });
        speaker.start();
        // This blocks until speak is inside the callback, so the shutdown call is sure to overlap
        // it.
        speaking.await();
        Thread stopper = new Thread(new Runnable() {
            @Override
            public void run() {
                backend.shutdown();
            }
        });
        stopper.start();
        // Either shutdown() is done, or it waits for the speak call.
        while (stopper.isAlive() && stopper.getState() != Thread.State.BLOCKED) Thread.yield();
        resume.countDown();
        speaker.join();
        stopper.join();
        // Any exception from speak fails the test, including one raised because the engine went
        // down between words.
        assertNull(failure[0]);
    }

    /**
     * Replaces the whole file with the UTF-8 bytes of text, which is used to fake an edit and an
     * older version marker.
     */
    private static void write(File file, String text) throws Exception {
        FileOutputStream output = new FileOutputStream(file);
        output.write(text.getBytes("UTF-8"));
        output.close();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
