package com.tortavio.gdpr_lib;

import android.view.View;

/** OK button of GDPR2DialogFragment: stores the ticked choices and closes the dialog. */
public class GDPR2OkClickListener implements View.OnClickListener {
    private final GDPR2DialogFragment dialog;

    public GDPR2OkClickListener(GDPR2DialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The four choices go to setConsent in the order analytics, crash reports, personalized
        // ads, paid version, and are saved before the dialog is dismissed.
        GDPRManager.instance().setConsent(dialog.getActivity().getApplicationContext(),
                GDPR2DialogFragment.getAnalyticsCheckBox(dialog).isChecked(),
                GDPR2DialogFragment.getCrashReportCheckBox(dialog).isChecked(),
                GDPR2DialogFragment.getPersonalizedAdsButton(dialog).isChecked(),
                GDPR2DialogFragment.getPaidVersionButton(dialog).isChecked());
        dialog.dismiss();
    }
}
