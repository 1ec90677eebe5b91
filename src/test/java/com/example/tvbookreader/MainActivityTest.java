/*
 * Drives MainActivity end to end under Robolectric. open waits until the status line shows the
 * server address and takes the port from it. send then talks raw HTTP to that port over a socket.
 * The tests check the library, the staging folder, the log pages, the port fallback, folder
 * import, delete, the engine dialog and both preview paths. close runs after every test, so each
 * server is stopped before the next test opens another.
 */
package com.example.tvbookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private int port;

    /** Opens the launcher activity as the app would and waits for the server's address. */
    private void open() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TvBookReaderApp);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The port is read from the status text, for example ":8081/" gives 8081, because it can
        // differ from 8080.
        Matcher address = Pattern.compile("http://[0-9.]+:(\\d+)/").matcher(awaitStatus("http://"));
        assertTrue(address.find());
        port = Integer.parseInt(address.group(1));
    }

    @After
    public void close() {
        // controller stays null if open failed before building the activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void uploadLandsInLibraryListAndStatus() throws Exception {
        open();
        String reply = upload("三体.txt", "第一章", "XyZ");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
        awaitStatus("已导入：三体.txt");
        File book = new File(BookStore.getLibraryDir(activity), "三体.txt");
        assertEquals("第一章", new String(java.nio.file.Files.readAllBytes(book.toPath()), "UTF-8"));
        assertEquals("三体.txt", bookList().getItemAtPosition(0));
        // The staged copy must be gone once the upload has been accepted.
        assertEquals(0, new File(activity.getCacheDir(), "uploads").list().length);
    }

    @Test
    public void uploadRefusalsImportNothing() throws Exception {
        open();
        assertTrue(upload("notes.pdf", "x", "XyZ").startsWith("HTTP/1.1 400"));
        // A multipart request without a boundary is refused with 400.
        assertTrue(send("POST /upload HTTP/1.1\r\nContent-Type: multipart/form-data\r\n"
                + "Content-Length: 10\r\n\r\n", "0123456789").startsWith("HTTP/1.1 400"));
        // The body's boundary "B" does not match the declared "A".
        assertTrue(send("POST /upload HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=A\r\n"
                + "Content-Length: 10\r\n\r\n", "--B\r\n\r\nxyz").startsWith("HTTP/1.1 400"));
        // A declared length of 30000000 bytes is refused with 413 even though no body is sent.
        assertTrue(send("POST /upload HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=A\r\n"
                + "Content-Length: 30000000\r\n\r\n", "").startsWith("HTTP/1.1 413"));
        // A body that ends before its Content-Length leaves no staged file behind.
        String part = "--A\r\nContent-Disposition: form-data; name=\"book\"; filename=\"a.txt\"\r\n\r\n";
        // Declares 500 bytes but sends far fewer, so staging hits the end of the stream early and
        // the reply is 500.
        assertTrue(send("POST /upload HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=A\r\n"
                + "Content-Length: 500\r\n\r\n", part + "short").startsWith("HTTP/1.1 500"));
        assertEquals(0, BookStore.listBooks(activity).size());
        assertEquals(0, new File(activity.getCacheDir(), "uploads").list().length);
    }

    @Test
    public void logPagesShowAndClearTheLog() throws Exception {
        open();
        AppLog.info("marker line");
        // The raw page shows the line with its level letter, while the /logs page only needs to
        // contain the text.
        assertTrue(send("GET /logs/raw HTTP/1.1\r\n\r\n", "").contains("I marker line"));
        assertTrue(send("GET /logs HTTP/1.1\r\n\r\n", "").contains("marker line"));
        assertTrue(send("POST /logs/clear HTTP/1.1\r\n\r\n", "").contains("日志已清空"));
        assertEquals("", AppLog.readAll());
        assertTrue(send("GET / HTTP/1.1\r\n\r\n", "").contains("发送书籍到电视"));
    }

    @Test
    public void serverFallsBackToNextPortAndStops() throws Exception {
        // Holding 8080 forces the server to bind some other port.
        ServerSocket taken = new ServerSocket(8080);
        try {
            open();
            assertTrue(port > 8080);
            // stop calls server.stop, and the sleep gives the socket time to close before the
            // connect attempt.
            controller.pause().stop();
            Thread.sleep(200);
            try {
                new Socket("localhost", port).close();
                fail("server still accepts after stop");
            } catch (ConnectException expected) {
                // The server socket is closed.
            }
        } finally {
            taken.close();
        }
    }

    @Test
    public void importButtonImportsDefaultFolder() throws Exception {
        // The Books folder holds a txt, an epub in a subfolder and a pdf. Two imports are
        // expected, so the subfolder is searched and the pdf is skipped.
        File folder = new File(Environment.getExternalStorageDirectory(), "Books");
        write(new File(folder, "a.txt"));
        write(new File(folder, "sub/b.epub"));
        write(new File(folder, "c.pdf"));
        open();
        activity.findViewById(R.id.import_button).performClick();
        assertEquals("已导入 2 本书", status().getText().toString());
        assertEquals(2, bookList().getCount());
    }

    @Test
    public void longPressAndConfirmDeletesBook() throws Exception {
        write(new File(BookStore.getLibraryDir(RuntimeEnvironment.getApplication()), "a.txt"));
        open();
        ListView list = bookList();
        // Calls the listener directly for position 0. The view argument is null because
        // confirmDelete does not use it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs any queued main-thread work before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCount());
        assertEquals(0, BookStore.listBooks(activity).size());
    }

    @Test
    public void engineChoiceListsServicesAndSavesChoice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers fake services under the TTS service intent so the dialog lists them.
        addTtsService(context, "com.example.ttsa", "甲");
        addTtsService(context, "com.example.ttsb", "乙");
        // Making ttsb the device default puts 乙 first with the default suffix. 甲 follows, and the
        // built-in engine comes last.
        Settings.Secure.putString(context.getContentResolver(), "tts_default_synth",
                "com.example.ttsb");
        open();
        activity.findViewById(R.id.engine_button).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[]{"系统 TTS：乙（本设备默认）", "系统 TTS：甲",
                "内置离线 TTS（雅丽普通话 + Dasha 英语女声）"}, dialog.getItems());
        // Item 1 is 甲, so its value "system:com.example.ttsa" must be saved and shown on the
        // button.
        dialog.clickOnItem(1);
        assertEquals("system:com.example.ttsa", context.getSharedPreferences("reader_settings",
                Context.MODE_PRIVATE).getString(TtsSettings.PREF_KEY, null));
        assertEquals("系统 TTS：甲", ((TextView) activity.findViewById(R.id.engine_button))
                .getText().toString());
    }

    @Test
    public void builtInPreviewWritesPcmToAudioTrack() throws Exception {
        // The built-in choice with English text takes the RhVoice path, so written PCM bytes are
        // counted.
        choose(TtsSettings.YALI);
        open();
        final AtomicInteger bytes = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener listener =
                new ShadowAudioTrack.OnAudioDataWrittenListener() {
                    @Override
                    public void onAudioDataWritten(AudioTrack track, byte[] data,
                            AudioFormat format) {
                        bytes.addAndGet(data.length);
                    }
                };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            ((EditText) activity.findViewById(R.id.preview_text)).setText("Good evening");
            activity.findViewById(R.id.preview_button).performClick();
            // Polls up to 200 times 50 ms, about ten seconds, because synthesis runs on its own
            // thread.
            for (int i = 0; i < 200 && bytes.get() == 0; i++) Thread.sleep(50);
            assertTrue(bytes.get() > 0);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void systemPreviewSpeaksThroughTextToSpeech() throws Exception {
        choose("system:com.example.ttsa");
        open();
        ((EditText) activity.findViewById(R.id.preview_text)).setText("你好，世界");
        activity.findViewById(R.id.preview_button).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow does not call onInit itself, so the test calls it with SUCCESS.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.CHINA, tts.getCurrentLanguage());
        assertEquals("你好，世界", tts.getLastSpokenText());
        assertFalse(status().getText().toString().startsWith("无法启动"));
    }

    /**
     * Must run before open, so showEngine and preview read this value.
     */
    private static void choose(String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("reader_settings",
                Context.MODE_PRIVATE).edit().putString(TtsSettings.PREF_KEY, value).commit();
    }

    private static void addTtsService(Context context, String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = packageName;
        info.serviceInfo.name = packageName + ".Service";
        info.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), info);
    }

    private String upload(String fileName, String content, String boundary) throws IOException {
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"book\"; filename=\""
                + fileName + "\"\r\nContent-Type: text/plain\r\n\r\n" + content
                + "\r\n--" + boundary + "--\r\n";
        // Content-Length counts UTF-8 bytes, not characters. Each of 三 and 体 adds three bytes.
        return send("POST /upload HTTP/1.1\r\nContent-Type: multipart/form-data; boundary="
                + boundary + "\r\nContent-Length: " + body.getBytes("UTF-8").length + "\r\n\r\n",
                body);
    }

    private String send(String head, String body) throws IOException {
        Socket socket = new Socket("localhost", port);
        try {
            OutputStream output = socket.getOutputStream();
            output.write(head.getBytes("UTF-8"));
            output.write(body.getBytes("UTF-8"));
            output.flush();
            // Closing the output side tells the server the request is complete. readAllBytes then
            // reads until the server closes the connection.
            socket.shutdownOutput();
            return new String(socket.getInputStream().readAllBytes(), "UTF-8");
        } finally {
            socket.close();
        }
    }

    /**
     * Polls up to 200 times 25 ms, about five seconds, idling the main looper each time so that
     * posted showStatus work runs.
     */
    private String awaitStatus(String part) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = status().getText().toString();
            if (text.contains(part)) return text;
            Thread.sleep(25);
        }
        throw new AssertionError("status never showed " + part + ": " + status().getText());
    }

    private TextView status() {
        return (TextView) activity.findViewById(R.id.status);
    }

    private ListView bookList() {
        return (ListView) activity.findViewById(R.id.book_list);
    }

    /**
     * Creates any missing parent folders, then writes the four bytes "book".
     */
    private static void write(File file) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream output = new FileOutputStream(file);
        output.write("book".getBytes("UTF-8"));
        output.close();
    }
}
