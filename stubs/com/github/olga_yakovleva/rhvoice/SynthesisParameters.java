// Stand-in for the RHVoice native Android library, which cannot run on the JVM: only what
// RhVoiceBackend uses. Rate, pitch and volume do not shape the stand-in's tones, so they are
// not kept.
package com.github.olga_yakovleva.rhvoice;

public final class SynthesisParameters {
    String voiceProfile;

    public void setVoiceProfile(String voiceProfile) {
        this.voiceProfile = voiceProfile;
    }

    public void setRate(double rate) {
    }

    public void setPitch(double pitch) {
    }

    public void setVolume(double volume) {
    }
}
