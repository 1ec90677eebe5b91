/*
 * Checks that detectLanguage ranks the scripts present: Japanese over Korean over Chinese over
 * English. With no script present, it uses the given locale, or China when that is null.
 */
package com.example.tvbookreader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class TtsSettingsTest {
    @Test
    public void detectLanguageRanksKanaHangulHanLatinThenFallsBack() {
        assertEquals(Locale.JAPAN, TtsSettings.detectLanguage("Tokyo 東京 서울 です", null));
        assertEquals(Locale.KOREA, TtsSettings.detectLanguage("Seoul 서울 首尔", null));
        assertEquals(Locale.CHINA, TtsSettings.detectLanguage("Beijing 北京", null));
        assertEquals(Locale.US, TtsSettings.detectLanguage("Chapter 12", null));
        // Digits, dashes and punctuation carry no script.
        assertEquals(Locale.FRANCE, TtsSettings.detectLanguage("12 — 34!", Locale.FRANCE));
        assertEquals(Locale.CHINA, TtsSettings.detectLanguage("12 — 34!", null));
    }
}
