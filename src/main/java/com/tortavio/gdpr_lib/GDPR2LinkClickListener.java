package com.tortavio.gdpr_lib;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Link of GDPR2DialogFragment: lists the privacy links of the partners the dialog was started with. */
public class GDPR2LinkClickListener implements View.OnClickListener {
    private final GDPR2DialogFragment dialog;

    public GDPR2LinkClickListener(GDPR2DialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Only the partners enabled on the dialog are listed, always in this order; with none
        // enabled the list dialog shows a title and no items.
        List<Integer> links = new ArrayList<>();
        if (dialog.adMobEnabled) {
            links.add(R.string.admob_link);
        }
        if (dialog.googleAnalyticsEnabled) {
            links.add(R.string.google_analytics_link);
        }
        if (dialog.firebaseEnabled) {
            links.add(R.string.firebase_link);
        }
        if (dialog.crashlyticsEnabled) {
            links.add(R.string.crashlytics_link);
        }
        GDPRLinkClickListener.showLinks(dialog.getActivity(), links);
    }
}
