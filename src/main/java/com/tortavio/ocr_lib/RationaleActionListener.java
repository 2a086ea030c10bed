package com.tortavio.ocr_lib;

import android.app.Activity;
import android.view.View;

import androidx.core.app.ActivityCompat;

/**
 * The action of the camera-permission rationale: asks for the permissions with request code 2,
 * which OcrCaptureActivity.onRequestPermissionsResult handles.
 */
public final class RationaleActionListener implements View.OnClickListener {
    private final Activity thisActivity;
    private final String[] permissions;

    public RationaleActionListener(OcrCaptureActivity activity, Activity thisActivity, String[] permissions) {
        this.thisActivity = thisActivity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(View view) {
        // Code 2 must match the request code OcrCaptureActivity.onRequestPermissionsResult checks,
        // or the result is not handled there.
        ActivityCompat.requestPermissions(thisActivity, permissions, 2);
    }
}
