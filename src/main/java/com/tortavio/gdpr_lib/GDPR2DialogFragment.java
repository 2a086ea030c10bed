package com.tortavio.gdpr_lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Consent dialog whose notice text depends on which services the caller enables. Build it with
 * instance() so the flags live in the arguments and survive the fragment being recreated.
 */
public class GDPR2DialogFragment extends DialogFragment {
    public static final String KEY_ADMOB = "KEY_ADMOB";
    public static final String KEY_CRASHLYTICS = "KEY_CRASHLYTICS";
    public static final String KEY_FIREBASE = "KEY_FIREBASE";
    public static final String KEY_GOOGLE_ANALYTICS = "KEY_GOOGLE_ANALYTICS";
    public static final String FRAGMENT_TAG = "GDPR2DialogFragment";
    public boolean crashlyticsEnabled;
    public boolean firebaseEnabled;
    public boolean googleAnalyticsEnabled;
    public boolean adMobEnabled;

    public CheckBox analyticsCheckBox;
    public CheckBox crashReportCheckBox;
    public RadioButton personalizedAdsButton;
    public RadioButton nonPersonalizedAdsButton;
    public RadioButton paidVersionButton;

    /**
     * These static accessors return fields assigned in onCreateDialog, so they give null until the
     * dialog view has been built.
     */
    public static CheckBox getAnalyticsCheckBox(GDPR2DialogFragment gdprDialogFragment) {
        return gdprDialogFragment.analyticsCheckBox;
    }

    public static CheckBox getCrashReportCheckBox(GDPR2DialogFragment gdprDialogFragment) {
        return gdprDialogFragment.crashReportCheckBox;
    }

    public static RadioButton getNonPersonalizedAdsButton(GDPR2DialogFragment gdprDialogFragment) {
        return gdprDialogFragment.nonPersonalizedAdsButton;
    }

    public static RadioButton getPersonalizedAdsButton(GDPR2DialogFragment gdprDialogFragment) {
        return gdprDialogFragment.personalizedAdsButton;
    }

    public static RadioButton getPaidVersionButton(GDPR2DialogFragment gdprDialogFragment) {
        return gdprDialogFragment.paidVersionButton;
    }

    /**
     * The flags go into the arguments Bundle rather than fields because the framework restores
     * arguments, not fields, when it recreates the fragment.
     */
    public static GDPR2DialogFragment instance(boolean adMob, boolean googleAnalytics, boolean firebase, boolean crashlytics) {
        GDPR2DialogFragment fragment = new GDPR2DialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_ADMOB, adMob);
        bundle.putBoolean(KEY_GOOGLE_ANALYTICS, googleAnalytics);
        bundle.putBoolean(KEY_FIREBASE, firebase);
        bundle.putBoolean(KEY_CRASHLYTICS, crashlytics);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * getArguments() is only non-null when the fragment was made through instance(); a fragment
     * made with the bare constructor fails here.
     */
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        this.adMobEnabled = getArguments().getBoolean(KEY_ADMOB);
        this.googleAnalyticsEnabled = getArguments().getBoolean(KEY_GOOGLE_ANALYTICS);
        this.firebaseEnabled = getArguments().getBoolean(KEY_FIREBASE);
        this.crashlyticsEnabled = getArguments().getBoolean(KEY_CRASHLYTICS);
        // Back press and touches outside do not dismiss the dialog.
        setCancelable(false);
    }

    public Dialog onCreateDialog(Bundle bundle) {
        TextView textView = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_gdpr2,null);
        // Without AdMob no notice text is made visible and textView stays null.
        if (this.adMobEnabled) {
            // Pick the notice text matching the combination of enabled services
            if (this.googleAnalyticsEnabled) {
                if (this.crashlyticsEnabled) {
                    textView = view.findViewById(R.id.textAdmobGaCrashlytics);
                } else {
                    textView = view.findViewById(R.id.textAdmobGa);
                }
            } else if (this.firebaseEnabled) {
                if (this.crashlyticsEnabled) {
                    textView = view.findViewById(R.id.textAdmobFirebaseCrashlytics);
                } else {
                    textView = view.findViewById(R.id.textAdmobFirebase);
                }
            } else if (this.crashlyticsEnabled) {
                textView = view.findViewById(R.id.textAdmobCrashlytics);
            } else {
                textView = view.findViewById(R.id.textAdmob);
            }
        }
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            // Needed for links inside the notice text to respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        analyticsCheckBox = view.findViewById(R.id.analyticsCheckBox);
        crashReportCheckBox = view.findViewById(R.id.crashReportCheckBox);
        personalizedAdsButton = view.findViewById(R.id.personalizedAdsButton);
        nonPersonalizedAdsButton = view.findViewById(R.id.nonPersonalizedAdsButton);
        paidVersionButton = view.findViewById(R.id.paidVersionButton);
        // The controls start from the stored state. With no stored choice the consent getters
        // return false, so the boxes start unchecked and the non-personalized button is selected.
        analyticsCheckBox.setChecked(GDPRManager.instance().isAnalyticsAllowed(getActivity().getApplicationContext()));
        crashReportCheckBox.setChecked(GDPRManager.instance().isCrashReportsAllowed(getActivity().getApplicationContext()));
        boolean isPersonalizedAds = GDPRManager.instance().isPersonalizedAds(getActivity().getApplicationContext());
        personalizedAdsButton.setChecked(isPersonalizedAds);
        nonPersonalizedAdsButton.setChecked(!isPersonalizedAds);
        paidVersionButton.setChecked(SharedPrefsUtils.loadPaidVersion(getActivity().getApplicationContext()));
        // Both listeners receive this fragment so they can read the controls through the static
        // accessors.
        view.findViewById(R.id.okButton).setOnClickListener(new GDPR2OkClickListener(this));
        view.findViewById(R.id.linkText).setOnClickListener(new GDPR2LinkClickListener(this));
        builder.setCancelable(false);
        builder.setView(view);
        return builder.create();
    }
}
