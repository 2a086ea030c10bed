package com.tortavio.gdpr_lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Same consent controls as GDPR2DialogFragment but without the per-service notice text. It uses
 * layout dialog_fragment_gdpr and takes no service flags.
 */
public class GDPRDialogFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = "GDPRDialogFragment";
    public CheckBox analyticsCheckBox;
    public CheckBox crashReportCheckBox;
    public RadioButton personalizedAdsButton;
    public RadioButton nonPersonalizedAdsButton;
    public RadioButton paidVersionButton;

    public static CheckBox getAnalyticsCheckBox(GDPRDialogFragment gdprDialogFragment) {
        return gdprDialogFragment.analyticsCheckBox;
    }

    public static CheckBox getCrashReportCheckBox(GDPRDialogFragment gdprDialogFragment) {
        return gdprDialogFragment.crashReportCheckBox;
    }

    public static RadioButton getNonPersonalizedAdsButton(GDPRDialogFragment gdprDialogFragment) {
        return gdprDialogFragment.nonPersonalizedAdsButton;
    }

    public static RadioButton getPersonalizedAdsButton(GDPRDialogFragment gdprDialogFragment) {
        return gdprDialogFragment.personalizedAdsButton;
    }

    public static RadioButton getPaidVersionButton(GDPRDialogFragment gdprDialogFragment) {
        return gdprDialogFragment.paidVersionButton;
    }


    /**
     * The arguments Bundle is empty; it is set only so getArguments() is non-null.
     */
    public static GDPRDialogFragment instance() {
        GDPRDialogFragment fragment = new GDPRDialogFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // Back press and touches outside do not dismiss the dialog.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_gdpr,null);
        analyticsCheckBox = view.findViewById(R.id.analyticsCheckBox);
        crashReportCheckBox = view.findViewById(R.id.crashReportCheckBox);
        personalizedAdsButton = view.findViewById(R.id.personalizedAdsButton);
        nonPersonalizedAdsButton = view.findViewById(R.id.nonPersonalizedAdsButton);
        paidVersionButton = view.findViewById(R.id.paidVersionButton);
        // With no stored choice the consent getters return false, so both boxes start unchecked
        // and the non-personalized button is selected.
        analyticsCheckBox.setChecked(GDPRManager.instance().isAnalyticsAllowed(getActivity().getApplicationContext()));
        crashReportCheckBox.setChecked(GDPRManager.instance().isCrashReportsAllowed(getActivity().getApplicationContext()));
        boolean isPersonalizedAds = GDPRManager.instance().isPersonalizedAds(getActivity().getApplicationContext());
        personalizedAdsButton.setChecked(isPersonalizedAds);
        nonPersonalizedAdsButton.setChecked(!isPersonalizedAds);
        paidVersionButton.setChecked(SharedPrefsUtils.loadPaidVersion(getActivity().getApplicationContext()));
        // Both listeners receive this fragment so they can read the controls through the static
        // accessors.
        view.findViewById(R.id.okButton).setOnClickListener(new GDPROkClickListener(this));
        view.findViewById(R.id.linkText).setOnClickListener(new GDPRLinkClickListener(this));
        builder.setCancelable(false);
        builder.setView(view);
        return builder.create();
    }
}
