// Stand-in for the RHVoice native Android library, which cannot run on the JVM: it reads the voice
// list from the data folder as the real engine would, but "speaks" a short tone for each word
// instead of synthesizing speech.
package com.github.olga_yakovleva.rhvoice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class TTSEngine {
    private static final int SAMPLE_RATE = 16000;
    private static final int SAMPLES_PER_WORD = SAMPLE_RATE / 10;

    private final List<VoiceInfo> voices = new ArrayList<VoiceInfo>();
    private volatile boolean shutDown;

    public TTSEngine(String dataPath, String configPath, String[] resourcePaths,
            String packageName, Logger logger) throws IOException {
        File dataDir = new File(dataPath);
        if (!dataDir.isDirectory()) throw new IOException("No RHVoice data at " + dataPath);
        File[] voiceDirs = new File(dataDir, "voices").listFiles();
        if (voiceDirs == null) return;
        for (File voiceDir : voiceDirs) {
            File info = new File(voiceDir, "voice.info");
            if (!info.isFile()) continue;
            String name = readName(info);
            if (name != null) voices.add(new VoiceInfo(name));
            else logger.log("voices", LogLevel.WARNING, "No name in " + info);
        }
    }

    public List<VoiceInfo> getVoices() {
        return voices;
    }

    public void speak(String text, SynthesisParameters parameters, TTSClient client) {
        if (shutDown) throw new IllegalStateException("The engine is shut down");
        if (!hasVoice(parameters.voiceProfile)) {
            throw new IllegalArgumentException("Unknown voice: " + parameters.voiceProfile);
        }
        if (!client.setSampleRate(SAMPLE_RATE)) return;
        for (String word : text.trim().split("\\s+")) {
            if (word.length() == 0) continue;
            // The native engine is gone after shutdown(), so a speak still running fails.
            if (shutDown) throw new IllegalStateException("The engine is shut down");
            // A higher tone for a longer word, so the words can be told apart.
            double step = 2 * Math.PI * (200 + 20 * word.length()) / SAMPLE_RATE;
            short[] tone = new short[SAMPLES_PER_WORD];
            for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(step * i));
            if (!client.playSpeech(tone)) return;
        }
    }

    public void shutdown() {
        shutDown = true;
    }

    private boolean hasVoice(String name) {
        for (VoiceInfo voice : voices) {
            if (voice.getName().equals(name)) return true;
        }
        return false;
    }

    private static String readName(File info) throws IOException {
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(new FileInputStream(info), "UTF-8"));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("name=")) return line.substring(5).trim();
            }
            return null;
        } finally {
            reader.close();
        }
    }
}
