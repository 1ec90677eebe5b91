// Stand-in for the RHVoice native Android library, which cannot run on the JVM: only what
// RhVoiceBackend uses.
package com.github.olga_yakovleva.rhvoice;

public final class VoiceInfo {
    private final String name;

    VoiceInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
