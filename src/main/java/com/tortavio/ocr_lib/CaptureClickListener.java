package com.tortavio.ocr_lib;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Returns the text of every text block on the overlay, one block per line, as KEY_TEXT.
 */
public final class CaptureClickListener implements View.OnClickListener {
    private final OcrCaptureActivity activity;

    public CaptureClickListener(OcrCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        StringBuilder text = new StringBuilder();
        // Blocks come in the order the overlay added them. Each gets a trailing newline, so an
        // empty overlay gives an empty string.
        for (Object graphic : OcrCaptureActivity.accessGraphicOverlay(activity).getGraphics()) {
            // The cast holds because the overlay is filled with OcrGraphic items.
            text.append(((OcrGraphic) graphic).getTextBlock().getValue()).append("\n");
        }
        Intent data = new Intent();
        data.putExtra(OcrCaptureActivity.KEY_TEXT, text.toString());
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
