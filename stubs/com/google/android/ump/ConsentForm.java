/*
 * Stand-in for Google's User Messaging Platform consent SDK, which no registry here serves. An
 * update always succeeds with status 1 (not required) and no form is available; reset() returns
 * the status to 0 (unknown) until the next update.
 */
package com.google.android.ump;

import android.app.Activity;

/** Never created: no form is ever available. */
public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener dismissedListener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
