package com.tortavio.ocr_lib;

import android.view.View;

/**
 * Opens the search bar, or closes it when it is open.
 */
public final class SearchClickListener implements View.OnClickListener {
    private final OcrCaptureActivity activity;

    public SearchClickListener(OcrCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The flag is static, so one open/closed state holds for every OcrCaptureActivity
        // instance.
        if (OcrCaptureActivity.IS_SEARCH_ENABLED) {
            OcrCaptureActivity.accessHideSearch(activity);
        } else {
            OcrCaptureActivity.accessShowSearch(activity);
        }
    }
}
