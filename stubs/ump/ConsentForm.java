/*
 * Stand-in for Google's User Messaging Platform consent SDK (com.google.android.ump), imported here
 * as package ump; no registry serves it. An update always succeeds with status 1 (not required)
 * and no form is available; reset() returns the status to 0 (unknown) until the next update.
 */
package ump;

import android.app.Activity;

/** Never created: no form is ever available. */
public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener dismissedListener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
