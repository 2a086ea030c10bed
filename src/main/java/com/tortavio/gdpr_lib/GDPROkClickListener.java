package com.tortavio.gdpr_lib;

import android.view.View;

/** OK button of GDPRDialogFragment: stores the ticked choices and closes the dialog. */
public class GDPROkClickListener implements View.OnClickListener {
    private final GDPRDialogFragment dialog;

    public GDPROkClickListener(GDPRDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The four choices go to setConsent in the order analytics, crash reports, personalized
        // ads, paid version, and are saved before the dialog is dismissed.
        GDPRManager.instance().setConsent(dialog.getActivity().getApplicationContext(),
                GDPRDialogFragment.getAnalyticsCheckBox(dialog).isChecked(),
                GDPRDialogFragment.getCrashReportCheckBox(dialog).isChecked(),
                GDPRDialogFragment.getPersonalizedAdsButton(dialog).isChecked(),
                GDPRDialogFragment.getPaidVersionButton(dialog).isChecked());
        dialog.dismiss();
    }
}
