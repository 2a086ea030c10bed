package com.tortavio.ocr_lib;

import android.view.View;

/**
 * Empties the search field; its SearchTextWatcher then clears the search words.
 */
public final class ClearClickListener implements View.OnClickListener {
    private final OcrCaptureActivity activity;

    public ClearClickListener(OcrCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Setting empty text fires afterTextChanged, which then leaves SEARCH_WORDS empty.
        OcrCaptureActivity.accessSearchText(activity).setText("");
    }
}
