// Stand-in for the RHVoice native Android library, which cannot run on the JVM: only what
// RhVoiceBackend uses.
package com.github.olga_yakovleva.rhvoice;

public enum LogLevel {
    WARNING,
    ERROR
}
