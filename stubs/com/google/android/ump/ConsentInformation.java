/*
 * Stand-in for Google's User Messaging Platform consent SDK, which no registry here serves. An
 * update always succeeds with status 1 (not required) and no form is available; reset() returns
 * the status to 0 (unknown) until the next update.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    private static final String PREFS = "ump_stand_in";
    private static final String KEY_STATUS = "consent_status";

    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 0 unknown, 1 not required (after an update), 2 required (never given here). */
    public int getConsentStatus() {
        return prefs.getInt(KEY_STATUS, 0);
    }

    /** Succeeds on the main thread after setting the status to 1 (not required). */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        // Always not required and never fails; the real SDK asks its server and may report
        // required.
        prefs.edit().putInt(KEY_STATUS, 1).apply();
        new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
    }

    public boolean isConsentFormAvailable() {
        return false;
    }

    public void reset() {
        prefs.edit().remove(KEY_STATUS).apply();
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
