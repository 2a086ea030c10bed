package com.tortavio.ocr_lib;

import android.hardware.Camera;
import android.view.View;

import com.tortavio.ocr_lib.ui.camera.CameraSource;

/**
 * Switches the torch of the OCR camera on or off and shows the matching icon.
 */
public final class TorchClickListener implements View.OnClickListener {
    private final OcrCaptureActivity activity;

    public TorchClickListener(OcrCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        CameraSource cameraSource = OcrCaptureActivity.accessCameraSource(activity);
        // Before the camera source exists the click is ignored and the torch state is kept.
        if (cameraSource == null) {
            return;
        }
        // flashEnabled is the only record of the torch state; each click inverts it, then mode and
        // icon are picked from it.
        activity.flashEnabled = !activity.flashEnabled;
        cameraSource.setFlashMode(activity.flashEnabled
                ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        OcrCaptureActivity.accessTorch(activity).setImageResource(activity.flashEnabled
                ? R.mipmap.ic_flash_on : R.mipmap.ic_flash_off);
    }
}
