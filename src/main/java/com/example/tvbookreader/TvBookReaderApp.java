/*
 * Initializes AppLog once at startup, before any other app component runs.
 */
package com.example.tvbookreader;

import android.app.Application;

public final class TvBookReaderApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.init(this);
    }
}
