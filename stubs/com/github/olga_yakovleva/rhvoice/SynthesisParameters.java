// Stand-in for the RHVoice native Android library, which cannot run on the JVM: only what
// RhVoiceBackend uses. Rate, pitch and volume are kept but do not shape the stand-in's tones.
package com.github.olga_yakovleva.rhvoice;

public final class SynthesisParameters {
    String voiceProfile;
    double rate = 1.0;
    double pitch = 1.0;
    double volume = 1.0;

    public void setVoiceProfile(String voiceProfile) {
        this.voiceProfile = voiceProfile;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setPitch(double pitch) {
        this.pitch = pitch;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
