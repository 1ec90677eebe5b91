// Stand-in for the RHVoice native Android library, which cannot run on the JVM: only what
// RhVoiceBackend uses.
package com.github.olga_yakovleva.rhvoice;

/** Receives the synthesized audio; returning false stops the synthesis. */
public interface TTSClient {
    boolean playSpeech(short[] samples);

    boolean setSampleRate(int sampleRate);
}
