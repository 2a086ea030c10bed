package com.tortavio.ocr_lib;

import android.text.Editable;

import com.tortavio.pdfcreator.ui.document_editor.WatcherAdapter;

import java.util.Locale;

/**
 * Keeps OcrCaptureActivity.SEARCH_WORDS equal to the words typed in the search field, lower-cased,
 * as OcrGraphic compares them with the lower-cased recognized text.
 */
public final class SearchTextWatcher extends WatcherAdapter {
    private final OcrCaptureActivity activity;

    public SearchTextWatcher(OcrCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Rebuilt on every edit, so deleted words drop out; an empty field leaves no search words.
        OcrCaptureActivity.SEARCH_WORDS.clear();
        for (String word : s.toString().split(OcrCaptureActivity.PATTERN)) {
            // Empty pieces from split are dropped: contains("") is true, so one would match every
            // element.
            if (!word.isEmpty()) {
                OcrCaptureActivity.SEARCH_WORDS.add(word.toLowerCase(Locale.getDefault()));
            }
        }
    }
}
