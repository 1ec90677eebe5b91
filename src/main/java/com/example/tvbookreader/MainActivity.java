/*
 * Runs the main screen. It lists the library from BookStore and runs the Wi-Fi upload server only
 * between onStart and onStop. The server's callbacks arrive on other threads and are posted to the
 * UI thread through showStatus. The screen also lets the user pick a speech engine, which is saved
 * in the shared "reader_settings" preferences, and preview text with it. English text with the
 * built-in choice is synthesized by RhVoiceBackend on its own thread and streamed into an
 * AudioTrack. All other text goes to a system TextToSpeech instance that is rebuilt for each
 * preview.
 */
package com.example.tvbookreader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** 主界面：书库列表、Wi-Fi 传书服务、朗读引擎选择和试听。 */
public final class MainActivity extends Activity implements WifiUploadServer.Listener {
    /**
     * Only the requested port. The port the server actually bound is reported back through
     * onServerStarted, and the tests expect a higher one when this one is taken.
     */
    private static final int SERVER_PORT = 8080;
    /** BookStore keeps its activity order in the same preferences. */
    private static final String PREFS = "reader_settings";

    /**
     * Kept in the same order as bookNames, so a list position from a click indexes straight into
     * this list.
     */
    private final List<File> books = new ArrayList<File>();
    private TextView status;
    private ArrayAdapter<String> bookNames;
    private Button engineButton;
    private EditText previewText;
    private SharedPreferences preferences;
    private WifiUploadServer server;
    private RhVoiceBackend rhVoice;
    /**
     * Null until the first system preview. After that it holds the latest instance, which
     * speakSystem replaces and onDestroy shuts down.
     */
    private TextToSpeech systemTts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        engineButton = findViewById(R.id.engine_button);
        previewText = findViewById(R.id.preview_text);
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        server = new WifiUploadServer(this, this);
        rhVoice = new RhVoiceBackend(this);

        bookNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        ListView list = findViewById(R.id.book_list);
        list.setAdapter(bookNames);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is rebuilt right after, so the tapped book moves up because BookStore
                // lists the newest activity first.
                BookStore.markBookActive(MainActivity.this, books.get(position));
                refreshBooks();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {
                confirmDelete(books.get(position));
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        findViewById(R.id.import_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs on the UI thread and returns how many books were imported. That count fills
                // the imported_count status text, for example "已导入 2 本书".
                int count = BookStore.importFolder(MainActivity.this,
                        BookStore.defaultImportFolder());
                status.setText(getString(R.string.imported_count, count));
                refreshBooks();
            }
        });
        engineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseEngine();
            }
        });
        findViewById(R.id.preview_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preview(previewText.getText().toString());
            }
        });
        // Labels the button from the saved preference before the user has chosen anything.
        showEngine();

        // The request is sent but its result is not waited for. An import started before the grant
        // runs with whatever access the app has at that moment.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshing here picks up books that changed while the screen was stopped.
        refreshBooks();
        server.start(SERVER_PORT);
    }

    @Override
    protected void onStop() {
        server.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The engines live until onDestroy, while the server is already stopped in onStop.
        rhVoice.shutdown();
        if (systemTts != null) systemTts.shutdown();
        super.onDestroy();
    }

    // The listener methods run on the server's threads, so views change on the UI thread.

    @Override
    public void onServerStarted(int port) {
        // Combines the first non-loopback IPv4 address with the port the server actually bound.
        // The tests read the port back from this text.
        showStatus(getString(R.string.server_address,
                "http://" + deviceAddress() + ":" + port + "/"), false);
    }

    @Override
    public void onServerError(String message) {
        showStatus(getString(R.string.server_error, message), false);
    }

    @Override
    public void onBookImported(String name) {
        // Only an import passes true, because it is the only callback that changes the library.
        showStatus(getString(R.string.book_imported, name), true);
    }

    @Override
    public void onUploadPending(String fileName) {
        showStatus(getString(R.string.upload_pending, fileName), false);
    }

    /**
     * Can be called from any thread. The view change and the refresh are both posted to the UI
     * thread.
     */
    private void showStatus(final String text, final boolean booksChanged) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                status.setText(text);
                if (booksChanged) refreshBooks();
            }
        });
    }

    private void refreshBooks() {
        // Both lists are rebuilt from scratch in one order, so positions stay aligned.
        books.clear();
        books.addAll(BookStore.listBooks(this));
        bookNames.clear();
        for (File book : books) bookNames.add(book.getName());
    }

    private void confirmDelete(final File book) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.confirm_delete, book.getName()))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BookStore.deleteBook(MainActivity.this, book);
                        refreshBooks();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void chooseEngine() {
        final List<TtsSettings.Option> options = TtsSettings.getOptions(this);
        String[] labels = new String[options.size()];
        // The labels array matches options index for index, so the dialog's which selects the
        // matching value.
        for (int i = 0; i < labels.length; i++) labels[i] = options.get(i).label;
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_engine)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply updates the in-memory preferences at once, so the next preview and
                        // showEngine already see the new value.
                        preferences.edit()
                                .putString(TtsSettings.PREF_KEY, options.get(which).value)
                                .apply();
                        engineButton.setText(options.get(which).label);
                    }
                })
                .show();
    }

    private void showEngine() {
        // Returns on the first option whose value equals the saved one.
        String value = TtsSettings.getPreferredValue(preferences);
        for (TtsSettings.Option option : TtsSettings.getOptions(this)) {
            if (option.value.equals(value)) {
                engineButton.setText(option.label);
                return;
            }
        }
        // The saved engine is not listed, e.g. the device default while services are installed.
        engineButton.setText(TtsSettings.getEngineLabel(this,
                TtsSettings.getSystemPackage(value)));
    }

    private void preview(final String text) {
        // Guesses the language from the text itself and falls back to the device locale. The tests
        // expect "你好，世界" to give Locale.CHINA.
        Locale language = TtsSettings.detectLanguage(text, Locale.getDefault());
        String value = TtsSettings.getPreferredValue(preferences);
        // Only the built-in choice combined with English text uses RhVoice. Every other case,
        // including the built-in choice with non-English text, goes to system TextToSpeech with
        // the package TtsSettings maps the value to.
        if (TtsSettings.isYali(value) && TtsSettings.isEnglish(language)) {
            // speakBuiltIn prepares, synthesizes and then releases the track in a single call, so
            // it runs on its own thread to keep the UI responsive.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    speakBuiltIn(text);
                }
            }, "rhvoice-preview").start();
        } else {
            speakSystem(TtsSettings.getSystemPackage(value), language, text);
        }
    }

    private void speakBuiltIn(String text) {
        // A one-element array lets the anonymous sink set the track and lets the finally block
        // release it.
        final AudioTrack[] track = new AudioTrack[1];
        try {
            rhVoice.prepare();
            rhVoice.speak(text, new RhVoiceBackend.AudioSink() {
                @Override
                public boolean onSampleRate(int rate) {
                    // The buffer is at least rate bytes, which is half a second of 16-bit mono
                    // audio. At 24000 Hz that is 24000 bytes, or 12000 samples, unless the device
                    // minimum is larger.
                    int minimum = AudioTrack.getMinBufferSize(rate,
                            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    track[0] = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
                            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            Math.max(minimum, rate), AudioTrack.MODE_STREAM);
                    track[0].play();
                    return true;
                }

                @Override
                public boolean onAudio(short[] samples) {
                    // Audio that arrives before any sample rate has no track to play on, so false
                    // is returned to the backend.
                    if (track[0] == null) return false;
                    // 16-bit PCM goes to the track as bytes in the device's own order.
                    byte[] pcm = new byte[samples.length * 2];
                    ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder()).asShortBuffer()
                            .put(samples);
                    // AudioTrack.write returns a negative error code on failure, which becomes
                    // false here.
                    return track[0].write(pcm, 0, pcm.length) >= 0;
                }
            });
        } catch (Exception error) {
            // Any failure in prepare or speak is logged and shown in the status line. showStatus
            // posts it from this background thread to the UI thread.
            reportFailure(error.getMessage(), error);
        } finally {
            // A null track means no sample rate ever arrived, so there is nothing to release.
            if (track[0] != null) track[0].release();
        }
    }

    private void speakSystem(final String enginePackage, final Locale language,
            final String text) {
        // Closing the earlier instance first keeps only one system engine alive at a time.
        if (systemTts != null) systemTts.shutdown();
        // A null engine, for an empty package, asks TextToSpeech for the device default.
        systemTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int result) {
                // The failure message names the engine by its label, not by its package.
                if (result != TextToSpeech.SUCCESS) {
                    reportFailure(getString(R.string.engine_failed,
                            TtsSettings.getEngineLabel(MainActivity.this, enginePackage)), null);
                    return;
                }
                // The language is set before speaking. QUEUE_FLUSH drops anything still queued
                // from an earlier preview.
                systemTts.setLanguage(language);
                systemTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "preview");
            }
        }, enginePackage.length() == 0 ? null : enginePackage);
    }

    private void reportFailure(String message, Throwable error) {
        AppLog.error(message, error);
        showStatus(message, false);
    }

    /** 手机浏览器要打开的本机 IPv4 地址。 */
    private static String deviceAddress() {
        try {
            // Returns the first non-loopback IPv4 address in enumeration order. If there is none,
            // or the enumeration fails, it returns 127.0.0.1.
            for (NetworkInterface network
                    : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) {
            // Falls through to the loopback address below.
        }
        return "127.0.0.1";
    }
}
