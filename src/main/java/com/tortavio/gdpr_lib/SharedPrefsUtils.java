package com.tortavio.gdpr_lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * All values share one preferences file, named by R.string.preference_file_key. Consents are
 * stored as ints, and -1 means no choice has been made.
 */
public class SharedPrefsUtils {
    private static final String KEY_ANALYTICS = "KEY_ANALYTICS";
    private static final String KEY_CRASH_REPORTS = "KEY_CRASH_REPORTS";
    private static final String KEY_PAID_VERSION = "KEY_PAID_VERSION";
    private static final String KEY_PERSONALIZED_ADS = "KEY_PERSONALIZED_ADS";
    private static final String KEY_USER_ID = "KEY_USER_ID";

    /**
     * A random UUID is generated and saved on the first call, so later calls return the same ID.
     */
    public static UUID loadUserId(Context context) {
        String userId = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            saveUserId(context, userId);
        }
        return UUID.fromString(userId);
    }

    public static short loadAnalyticsConsent(Context context) {
        // The default of -1 when the key is absent is what GDPRManager treats as no choice stored.
        return (short) context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getInt(KEY_ANALYTICS, -1);
    }

    public static short loadCrashReportsConsent(Context context) {
        return (short) context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getInt(KEY_CRASH_REPORTS, -1);
    }

    public static boolean loadPaidVersion(Context context) {
        // A mode of 0 equals Context.MODE_PRIVATE, so this opens the same file as the other
        // methods.
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), 0).getBoolean(KEY_PAID_VERSION, false);
    }

    public static short loadPersonalizedAdsConsent(Context context) {
        return (short) context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getInt(KEY_PERSONALIZED_ADS, -1);
    }

    public static void saveCrashReportsConsent(Context context, short consent) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_CRASH_REPORTS, consent);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so reads in the same process see the new value immediately.
        editor.apply();
    }

    public static void savePersonalizedAdsConsent(Context context, short consent) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_PERSONALIZED_ADS, consent);
        editor.apply();
    }

    public static void saveAnalyticsConsent(Context context, short consent) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_ANALYTICS, consent);
        editor.apply();
    }

    public static void savePaidVersion(Context context, boolean paidVersion) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.preference_file_key), 0).edit();
        editor.putBoolean(KEY_PAID_VERSION, paidVersion);
        editor.apply();
    }

    public static void saveUserId(Context context, String userId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
        editor.putString(KEY_USER_ID, userId);
        editor.apply();
    }
}
