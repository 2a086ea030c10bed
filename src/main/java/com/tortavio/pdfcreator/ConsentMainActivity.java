/*
 * Decides whether the app may start, based on the user's ad consent. Each launch or new intent
 * asks the consent service for fresh status; a reset flag can clear the stored choice first. If
 * consent is not needed, the app starts. If a form is available it is loaded, and it is shown
 * while consent is still required; after each dismissal it is loaded again. If the update fails,
 * stored consent lets the app start, otherwise a dialog appears whose OK resets and retries. The
 * consentInformation field is set before each request, and every callback reads it.
 */
package com.tortavio.pdfcreator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Lifecycle;

import com.tortavio.pdfcreator.ui.file_list.MainActivity;

import com.google.android.ump.UserMessagingPlatform;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;

import com.tortavio.pdfcreator.utils.AppSettings;
import com.tortavio.pdfcreator.utils.PrivacyUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class ConsentMainActivity extends ComponentActivity {
    private static final String TAG = "ErrorDialog";
    /**
     * Replaced on each requestConsentUpdate, before the request is sent, so callbacks always see
     * the instance they were registered for.
     */
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;
    /**
     * True only when consent applies and personalized ads are not allowed, e.g. status 3 without
     * personalized permission gives true; sent to MainActivity as "npa".
     */
    private boolean nonPersonalizedAds;
    private ProgressBar progressBar;


    private void handleIntent(Intent intent) {
        // A missing "resetConsent" extra reads as false, so an ordinary launch keeps the stored
        // consent.
        requestConsentUpdate(intent.getBooleanExtra("resetConsent", false));
    }

    private void startMainActivity() {
        Context applicationContext = getApplicationContext();
        boolean gdprApplies = PrivacyUtils.isGdprApplicable(applicationContext);
        AppSettings.getInstance(this).setGdprApplies(gdprApplies);
        // Crash reporting is turned off whenever GDPR applies.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(!gdprApplies);
        if (gdprApplies) {
            // Under GDPR with no permission to show ads, MainActivity is not started; the dialog's
            // OK clears consent and asks again.
            if (!PrivacyUtils.canShowAds(applicationContext)) {
                showMessageDialog(R.string.consent_dialog_message);
                return;
            }
        }
        // Status 1 means consent is not required
        nonPersonalizedAds = consentInformation.getConsentStatus() != 1
                && !PrivacyUtils.canShowPersonalizedAds(getApplicationContext());
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("npa", nonPersonalizedAds);
        intent.putExtra("gdpr", gdprApplies);
        startActivity(intent);
    }

    private void loadConsentForm() {
        // Both callbacks pass this activity to static handlers, which reach its fields through
        // that argument.
        UserMessagingPlatform.loadConsentForm(this,
                consentForm -> onConsentFormLoaded(this, consentForm),
                consentError -> onConsentFormLoadFailed(this, consentError));
    }

    private static void onConsentFormLoaded(ConsentMainActivity activity, ConsentForm consentForm) {

        activity.consentForm = consentForm;

        // Status 2 means consent is required
        if (activity.consentInformation.getConsentStatus() == 2) {
            // Dismissal leads to a reload, and this branch runs again with the new status.
            consentForm.show(activity,
                    formError -> onConsentFormDismissed(activity, formError));
        } else {
            activity.startMainActivity();
        }
    }

    /** A form that fails to load, for example offline, is handled as a failed update. */
    private static void onConsentFormLoadFailed(ConsentMainActivity activity, FormError formError) {
        onConsentUpdateFailure(activity, formError);
    }

    private static void onConsentFormDismissed(ConsentMainActivity activity, FormError formError) {
        // The form is reloaded whatever the error, so the user sees it again while status stays 2;
        // once it changes, onConsentFormLoaded starts MainActivity.
        activity.loadConsentForm();
    }

    private void showMessageDialog(int messageId) {
        try {
            // The dialog is built only once the activity is started; any exception while building
            // or showing it is logged and ignored.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
                    || getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.consent_dialog_title))
                        .setMessage(messageId)
                        .setCancelable(false);

                builder.setPositiveButton(getString(android.R.string.ok),
                        (dialog, which) -> onResetDialogConfirmed(this, dialog, which)).show();
            }
        } catch (Exception e) {
            Log.e(ConsentMainActivity.TAG,"Show");
        }
    }

    private static void onResetDialogConfirmed(ConsentMainActivity activity,
                                          DialogInterface dialog, int which) {

        // Consent is cleared here, so the retry passes false and does not reset a second time.
        activity.consentInformation.reset();
        activity.requestConsentUpdate(false);
    }

    private void requestConsentUpdate(boolean reset) {

        // Marks the user as not under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        this.consentInformation = consentInformation;

        // A reset clears the welcome text and the stored consent before the request, so the status
        // is fetched as if new.
        if (reset) {
            ((TextView) findViewById(R.id.welcomeText)).setText("");
            consentInformation.reset();
        }

        consentInformation.requestConsentInfoUpdate(this, params,
                () -> onConsentUpdateSuccess(this),
                formError -> onConsentUpdateFailure(this, formError));
    }

    private static void onConsentUpdateSuccess(ConsentMainActivity activity) {

        // Not required starts the app; otherwise a form is loaded only if one is available, and
        // with neither the screen stays as it is.
        if (1 == activity.consentInformation.getConsentStatus()) {
            activity.startMainActivity();
        } else if (activity.consentInformation.isConsentFormAvailable()) {
            activity.loadConsentForm();
        }
    }

    private static void onConsentUpdateFailure(ConsentMainActivity activity, FormError formError) {
        // Offline with earlier consent saved still starts the app; with none, the offline dialog
        // offers a retry.
        if (1 == activity.consentInformation.getConsentStatus()
                || PrivacyUtils.hasStoredConsent(activity.getApplicationContext())) {
            activity.startMainActivity();
        } else {
            activity.showMessageDialog(R.string.offline_dialog_message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consent);

        progressBar = findViewById(R.id.progressBar);
        // Context.getColor(int) exists only from API 23, so older devices keep the default tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Drawable drawable = progressBar.getIndeterminateDrawable();
            DrawableCompat.setTint(drawable, getColor(R.color.welcome_screen));
        }

        Intent intent = getIntent();
        handleIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Null intents are skipped; a non-null one restarts the consent check.
        if (intent != null) {
            handleIntent(intent);
        }
    }

}
