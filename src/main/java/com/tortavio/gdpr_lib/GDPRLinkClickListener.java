package com.tortavio.gdpr_lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.List;

/** Link of GDPRDialogFragment: lists the privacy links of all partners. */
public class GDPRLinkClickListener implements View.OnClickListener {
    private final GDPRDialogFragment dialog;

    public GDPRLinkClickListener(GDPRDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Unlike GDPR2LinkClickListener, all four partner links are always listed, whatever the
        // dialog has enabled.
        showLinks(dialog.getActivity(), List.of(R.string.admob_link, R.string.google_analytics_link,
                R.string.firebase_link, R.string.crashlytics_link));
    }

    /** Shows the given link strings in a list; a tap opens that link in the browser. */
    public static void showLinks(Activity activity, List<Integer> links) {
        // Strings are resolved once into this array, so a tap on item `which` opens urls[which],
        // the same text the list shows.
        String[] urls = new String[links.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = activity.getString(links.get(i));
        }
        // Each string is parsed as a URI as it stands, so it must be a complete link with its
        // scheme.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.link_text)
                .setItems(urls, (d, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[which]))))
                .show();
    }
}
