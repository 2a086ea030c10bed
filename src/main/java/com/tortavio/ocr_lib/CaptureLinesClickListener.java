package com.tortavio.ocr_lib;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.vision.text.Text;

/**
 * Returns, as KEY_TEXT, only the recognized lines that hold one of the search words, matched as
 * OcrGraphic highlights them.
 */
public final class CaptureLinesClickListener implements View.OnClickListener {
    private final OcrCaptureActivity activity;

    public CaptureLinesClickListener(OcrCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        StringBuilder text = new StringBuilder();
        for (Object graphic : OcrCaptureActivity.accessGraphicOverlay(activity).getGraphics()) {
            // A block's components are its lines, and a line's components are its words.
            for (Text line : ((OcrGraphic) graphic).getTextBlock().getComponents()) {
                if (matches(line)) {
                    text.append(line.getValue()).append("\n");
                }
            }
        }
        Intent data = new Intent();
        data.putExtra(OcrCaptureActivity.KEY_TEXT, text.toString());
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * True if any word of the line contains any search word as a substring, so "cat" matches
     * "concatenate". With no search words nothing matches and the result is empty.
     */
    private static boolean matches(Text line) {
        for (Text element : line.getComponents()) {
            for (String word : OcrCaptureActivity.SEARCH_WORDS) {
                // Search words are stored lower-cased, so the element is lower-cased here before
                // comparing.
                if (element.getValue().toLowerCase().contains(word)) {
                    return true;
                }
            }
        }
        return false;
    }
}
