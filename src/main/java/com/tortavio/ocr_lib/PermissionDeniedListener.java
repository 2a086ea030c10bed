package com.tortavio.ocr_lib;

import android.content.DialogInterface;

/**
 * Closes the OCR screen after the "no camera permission" dialog.
 */
public final class PermissionDeniedListener implements DialogInterface.OnClickListener {
    private final OcrCaptureActivity activity;

    public PermissionDeniedListener(OcrCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // `which` is ignored, so any button of the dialog closes the screen.
        activity.finish();
    }
}
