/*
 * Builds the list of text-to-speech choices a user can pick from, and decodes the value stored for
 * that choice. A stored value is either "system:" followed by an engine package name, where an
 * empty package means the device default, or "yali" for the built-in offline engine. getOptions
 * queries the installed TTS services, places the device default first, and always appends the
 * built-in option last. getDefaultSystemEngine reads the secure setting and otherwise falls back
 * to the single installed engine. detectLanguage chooses a Locale from the scripts found in a
 * piece of text.
 */
package com.example.tvbookreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class TtsSettings {
    static final String PREF_KEY = "preferred_tts";
    static final String SYSTEM_PREFIX = "system:";
    /**
     * Equal to the bare prefix, so getSystemPackage returns "" for it, and getEngineLabel treats
     * "" as the device default.
     */
    static final String SYSTEM_DEFAULT = SYSTEM_PREFIX;
    static final String YALI = "yali";

    /**
     * value is what gets stored under PREF_KEY; label is the text shown for it.
     */
    static final class Option {
        final String value;
        final String label;

        Option(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    private TtsSettings() {
    }

    static List<Option> getOptions(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String defaultEngine = getDefaultSystemEngine(context);
        Intent ttsIntent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        List<ResolveInfo> services = packageManager.queryIntentServices(ttsIntent, 0);

        List<Option> options = new ArrayList<Option>();
        Set<String> seen = new HashSet<String>();
        if (services != null) {
            for (ResolveInfo service : services) {
                if (service.serviceInfo == null || service.serviceInfo.packageName == null) {
                    continue;
                }
                String packageName = service.serviceInfo.packageName;
                // Keeps one option per package, even when a package exposes several TTS services.
                if (!seen.add(packageName)) {
                    continue;
                }

                CharSequence label = service.loadLabel(packageManager);
                String name = label == null || label.length() == 0
                        ? packageName
                        : label.toString();
                String suffix;
                if (packageName.equals(defaultEngine)) {
                    suffix = "（本设备默认）";
                } else {
                    suffix = "";
                }
                Option option = new Option(SYSTEM_PREFIX + packageName,
                        "系统 TTS：" + name + suffix);
                // The default engine moves to index 0; the remaining engines keep the order the
                // query returned.
                if (packageName.equals(defaultEngine)) {
                    options.add(0, option);
                } else {
                    options.add(option);
                }
            }
        }
        // Used when no TTS service is found, so a system choice is still offered.
        if (options.isEmpty()) {
            options.add(new Option(SYSTEM_DEFAULT, "系统 TTS（本设备默认）"));
        }
        // Appended unconditionally, so with two engines, one of them the default, the list reads
        // [default, other, yali].
        options.add(new Option(YALI, "内置离线 TTS（雅丽普通话 + Dasha 英语女声）"));
        return options;
    }

    static String getPreferredValue(SharedPreferences preferences) {
        // When nothing has been stored yet, the device default engine is used.
        return preferences.getString(PREF_KEY, SYSTEM_DEFAULT);
    }

    /**
     * For example, "system:com.x" gives "com.x", while "yali", "system:" or null give "".
     */
    static String getSystemPackage(String value) {
        if (value == null || !value.startsWith(SYSTEM_PREFIX)) {
            return "";
        }
        return value.substring(SYSTEM_PREFIX.length());
    }

    static boolean isYali(String value) {
        return YALI.equals(value);
    }

    static String getDefaultSystemEngine(Context context) {
        String configuredEngine = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH);
        if (configuredEngine != null && configuredEngine.length() > 0) {
            return configuredEngine;
        }

        Intent ttsIntent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(ttsIntent, 0);
        if (services == null) {
            return "";
        }
        Set<String> packages = new HashSet<String>();
        for (ResolveInfo service : services) {
            if (service.serviceInfo != null && service.serviceInfo.packageName != null) {
                packages.add(service.serviceInfo.packageName);
            }
        }
        // With no setting and zero or several engines installed, no default is guessed; for
        // example, two packages give "".
        return packages.size() == 1 ? packages.iterator().next() : "";
    }

    static String getEngineLabel(Context context, String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return "本设备默认 TTS";
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(packageName, 0);
            CharSequence label = packageManager.getApplicationLabel(applicationInfo);
            return label == null || label.length() == 0
                    ? packageName
                    : label.toString();
        } catch (PackageManager.NameNotFoundException ignored) {
            return packageName;
        }
    }

    /**
     * Counts code points per script, then applies a fixed priority: any kana beats hangul, which
     * beats Han, which beats ASCII Latin, whatever the counts. For example, "Hello 世界" gives han 2
     * and latin 5, yet returns CHINA. Japanese text that mixes kanji with kana returns JAPAN
     * because kana are checked first.
     */
    static Locale detectLanguage(String text, Locale fallback) {
        int han = 0;
        int latin = 0;
        int japanese = 0;
        int korean = 0;

        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            // Advancing by charCount counts a surrogate pair once; supplementary-plane ideographs
            // fall outside every range and are ignored.
            offset += Character.charCount(codePoint);
            if ((codePoint >= 0x3040 && codePoint <= 0x30ff)
                    || (codePoint >= 0x31f0 && codePoint <= 0x31ff)) {
                japanese++;
            } else if ((codePoint >= 0xac00 && codePoint <= 0xd7af)
                    || (codePoint >= 0x1100 && codePoint <= 0x11ff)) {
                korean++;
            } else if ((codePoint >= 0x3400 && codePoint <= 0x4dbf)
                    || (codePoint >= 0x4e00 && codePoint <= 0x9fff)
                    || (codePoint >= 0xf900 && codePoint <= 0xfaff)) {
                han++;
            } else if ((codePoint >= 'A' && codePoint <= 'Z')
                    || (codePoint >= 'a' && codePoint <= 'z')) {
                latin++;
            }
        }

        if (japanese > 0) return Locale.JAPAN;
        if (korean > 0) return Locale.KOREA;
        if (han > 0) return Locale.CHINA;
        if (latin > 0) return Locale.US;
        // Text with no counted letters, such as digits, punctuation or an empty string, returns
        // the fallback, or CHINA when none is given.
        return fallback == null ? Locale.CHINA : fallback;
    }

    static boolean isMandarin(Locale locale) {
        // Compares only the language code, so both zh_CN and zh_TW count as Mandarin.
        return locale != null
                && Locale.CHINESE.getLanguage().equals(locale.getLanguage());
    }

    static boolean isEnglish(Locale locale) {
        return locale != null
                && Locale.ENGLISH.getLanguage().equals(locale.getLanguage());
    }
}
