/*
 * Copies the bundled RHVoice language and voice data from the app's assets into a private
 * directory, starts a TTSEngine on that directory, checks that the Dasha-Eng voice loaded, and
 * streams synthesized PCM to a caller's AudioSink. prepare() must succeed before speak() can run.
 * The engine field is volatile and shared across threads. shutdown() clears that field first and
 * then takes the object lock, so it waits for any running speak() before releasing the engine.
 */
package com.example.tvbookreader;

import android.content.Context;

import com.github.olga_yakovleva.rhvoice.LogLevel;
import com.github.olga_yakovleva.rhvoice.Logger;
import com.github.olga_yakovleva.rhvoice.SynthesisParameters;
import com.github.olga_yakovleva.rhvoice.TTSClient;
import com.github.olga_yakovleva.rhvoice.TTSEngine;
import com.github.olga_yakovleva.rhvoice.VoiceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

final class RhVoiceBackend {
    /**
     * Each callback's boolean is returned unchanged to the engine as the TTSClient result, so the
     * sink decides whether synthesis continues.
     */
    interface AudioSink {
        boolean onSampleRate(int rate);
        boolean onAudio(short[] samples);
    }

    /**
     * Written to data.version only after a full copy, so changing this string makes the next
     * prepare() delete the old data and copy everything again.
     */
    private static final String DATA_VERSION = "rhvoice-1.18.4-dasha-4.2-16000";
    private static final String VOICE_NAME = "Dasha-Eng";
    /**
     * Each path is relative both to the "rhvoice-data/" asset folder and to the private data root,
     * and is copied byte for byte, so any file the engine loads must be listed here.
     */
    private static final String[] DATA_FILES = new String[]{
        "languages/English/accents.dt",
        "languages/English/cmulex.fst",
        "languages/English/cmulex.lts",
        "languages/English/downcase.fst",
        "languages/English/emoji.fst",
        "languages/English/gpos.fst",
        "languages/English/key.fst",
        "languages/English/labelling.xml",
        "languages/English/language.info",
        "languages/English/lseq.fst",
        "languages/English/msg.fst",
        "languages/English/numbers.fst",
        "languages/English/phonemes.xml",
        "languages/English/phrasing.dt",
        "languages/English/spell.fst",
        "languages/English/syl.fst",
        "languages/English/tok.fst",
        "languages/English/tones.dt",
        "languages/English/vocab.fst",
        "voices/Dasha-Eng/voice.info",
        "voices/Dasha-Eng/voice.params",
        "voices/Dasha-Eng/16000/bpf.txt",
        "voices/Dasha-Eng/16000/voice.data"
    };

    private final Context context;
    /**
     * Volatile so that a clear made by shutdown() on one thread is seen by the playSpeech callback
     * of a speak() running on another.
     */
    private volatile TTSEngine engine;

    RhVoiceBackend(Context context) {
        // Keeps the application context so the backend does not hold on to the Context that was
        // passed in.
        this.context = context.getApplicationContext();
    }

    void prepare() throws Exception {
        if (engine != null) {
            return;
        }
        final File dataDir = prepareData();
        // The config directory sits inside the data root, so a version change also wipes it
        // through deleteChildren.
        final File configDir = new File(dataDir, "config");
        if (!configDir.exists() && !configDir.mkdirs()) {
            throw new IllegalStateException("无法创建 RHVoice 配置目录");
        }

        TTSEngine created = new TTSEngine(dataDir.getAbsolutePath(),
                configDir.getAbsolutePath(), new String[0], "", new Logger() {
                    @Override
                    public void log(String domain, LogLevel level, String message) {
                        // Only errors and warnings reach the app log; other levels are dropped.
                        if (level == LogLevel.ERROR || level == LogLevel.WARNING) {
                            AppLog.warn("RHVoice "
                                    + level
                                    + "; tag="
                                    + domain
                                    + "; message="
                                    + message);
                        }
                    }
                });
        List<VoiceInfo> voices = created.getVoices();
        boolean hasDasha = false;
        for (VoiceInfo voice : voices) {
            if (VOICE_NAME.equals(voice.getName())) {
                hasDasha = true;
                break;
            }
        }
        // The voice check failed, so the new engine is released and the field stays null, letting
        // a later prepare() try again from scratch.
        if (!hasDasha) {
            created.shutdown();
            throw new IllegalStateException("RHVoice Dasha 英文音源加载失败");
        }
        // Published only after the voice check, so speak() never sees an engine without Dasha-Eng.
        engine = created;
        AppLog.info("RHVoice Dasha is ready; voices=" + voices.size());
    }

    /** Synchronized so shutdown() waits for a running call instead of tearing its engine down. */
    synchronized void speak(String text, final AudioSink sink) throws Exception {
        // Local copy, so the identity test in playSpeech compares against the engine this call
        // started with.
        final TTSEngine current = engine;
        if (current == null) {
            throw new IllegalStateException("RHVoice Dasha 尚未准备好");
        }
        SynthesisParameters params = new SynthesisParameters();
        params.setVoiceProfile(VOICE_NAME);
        params.setRate(1.0);
        params.setPitch(1.0);
        params.setVolume(1.0);
        // Runs while holding this object's lock, which is what makes shutdown() wait.
        current.speak(text, params, new TTSClient() {
            @Override
            public boolean playSpeech(short[] pcm) {
                // Stops early once shutdown() has cleared the field, so shutdown() waits briefly.
                return engine == current && sink.onAudio(pcm);
            }

            @Override
            public boolean setSampleRate(int sampleRate) {
                return sink.onSampleRate(sampleRate);
            }
        });
    }

    void shutdown() {
        // Clear the field first so a running speak() stops and a later one sees null, then shut
        // down once the running call has returned.
        TTSEngine current = engine;
        engine = null;
        if (current != null) {
            synchronized (this) {
                current.shutdown();
            }
        }
    }

    private File prepareData() throws Exception {
        File root = context.getDir("rhvoice", Context.MODE_PRIVATE);
        File versionFile = new File(root, "data.version");
        // A missing or unreadable marker comes back as "", which never matches DATA_VERSION, so
        // the data is copied.
        String installedVersion = readSmallFile(versionFile);
        if (!DATA_VERSION.equals(installedVersion)) {
            // This also removes data.version, so a copy that fails partway leaves no marker and is
            // redone in full next time.
            deleteChildren(root);
            if (!root.exists() && !root.mkdirs()) {
                throw new IllegalStateException("无法创建 RHVoice 数据目录");
            }
            long copiedBytes = 0;
            for (String relativePath : DATA_FILES) {
                copiedBytes += copyAsset(root, relativePath);
            }
            // The marker is written last, after every copyAsset call has succeeded; if any of them
            // throws, it is never written.
            writeSmallFile(versionFile, DATA_VERSION);
            AppLog.info("RHVoice Dasha data copied; bytes=" + copiedBytes);
        }
        return root;
    }

    private long copyAsset(File root, String relativePath) throws Exception {
        File target = new File(root, relativePath);
        File parent = target.getParentFile();
        // Creates nested folders such as voices/Dasha-Eng/16000 on demand.
        if (parent == null || (!parent.exists() && !parent.mkdirs())) {
            throw new IllegalStateException("无法创建 RHVoice 数据目录：" + relativePath);
        }

        // Opened before the try block, so if open throws there is nothing to close yet.
        InputStream input = context.getAssets().open("rhvoice-data/" + relativePath);
        FileOutputStream output = null;
        long copied = 0;
        try {
            output = new FileOutputStream(target);
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                copied += read;
            }
            output.flush();
        } finally {
            try {
                input.close();
            } finally {
                if (output != null) output.close();
            }
        }
        return copied;
    }

    private String readSmallFile(File file) {
        if (!file.isFile()) {
            return "";
        }
        try {
            InputStream input = new FileInputStream(file);
            try {
                // Reads at most 128 bytes in a single read call; the 30-character DATA_VERSION
                // gets a 30-byte buffer, and an empty file gets a zero-length buffer and returns
                // "".
                byte[] buffer = new byte[(int) Math.min(128, file.length())];
                int read = input.read(buffer);
                return read <= 0 ? "" : new String(buffer, 0, read, "UTF-8");
            } finally {
                input.close();
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    private void writeSmallFile(File file, String value) throws Exception {
        FileOutputStream output = new FileOutputStream(file);
        try {
            output.write(value.getBytes("UTF-8"));
            output.flush();
            // Forces the marker bytes to storage before the stream is closed.
            output.getFD().sync();
        } finally {
            output.close();
        }
    }

    private void deleteChildren(File directory) {
        File[] children = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be listed; in that
        // case nothing is deleted.
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteRecursively(child);
        }
    }

    private void deleteRecursively(File file) {
        // Children go first because File.delete fails on a non-empty directory; a failed delete is
        // only logged, and the copy later overwrites any file left behind.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete()) {
            AppLog.warn("Unable to delete old RHVoice data; file=" + file.getAbsolutePath());
        }
    }
}
