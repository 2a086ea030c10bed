package unnamed;

import android.content.DialogInterface;

import com.tortavio.ocr_lib.OcrCaptureActivity;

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
        activity.finish();
    }
}
