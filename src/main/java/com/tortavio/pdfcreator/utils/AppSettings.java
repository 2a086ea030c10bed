package com.tortavio.pdfcreator.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's own settings, kept in SharedPreferences. */
public final class AppSettings {
    private static AppSettings instance;
    private final SharedPreferences preferences;

    private AppSettings(Context context) {
        preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null)
            instance = new AppSettings(context.getApplicationContext());
        return instance;
    }

    public void setGdprApplies(boolean gdprApplies) {
        // apply writes in the background and returns at once.
        preferences.edit().putBoolean("gdprApplies", gdprApplies).apply();
    }
}
