/*
 * Runs a full-screen camera screen that sends frames through a Mobile Vision text recognizer and
 * draws what it finds on a GraphicOverlay. onCreate wires the views and listeners, then calls
 * startCamera, which either builds the CameraSource at once or asks for the camera permission; on
 * a grant, onRequestPermissionsResult builds it instead. onResume starts the preview, onPause
 * stops it and onDestroy releases it. The static SEARCH_WORDS and IS_SEARCH_ENABLED are state
 * shared with OcrGraphic.draw. showSearch and hideSearch flip that flag while animating the button
 * bar and the capture lines.
 */
package com.tortavio.ocr_lib;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tortavio.ocr_lib.ui.camera.CameraSource;
import com.tortavio.ocr_lib.ui.camera.CameraSourcePreview;
import com.tortavio.ocr_lib.ui.camera.GraphicOverlay;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

public final class OcrCaptureActivity extends AppCompatActivity {

    // keys
    public static final String UseFlash = "UseFlash";
    /**
     * Intent extra read only on the permission-grant path, together with UseFlash; both default to
     * false when absent.
     */
    public static final String AutoFocus = "AutoFocus";
    /**
     * Intent extra holding an int drawable resource id that replaces the capture button's image.
     */
    public static final String KEY_ICON = "KEY_ICON";
    public static final String KEY_TEXT = "KEY_TEXT";

    // view
    public View searchLayout;
    public View buttonsLayout;
    public EditText searchText;
    public ImageView torch;
    public View captureLines;

    // camera
    public CameraSource cameraSource;
    /**
     * Passed as the flash choice when startCamera finds the permission already granted; nothing
     * shown here sets it, so it stays false unless changed elsewhere.
     */
    public boolean flashEnabled = false;
    public CameraSourcePreview preview;
    /**
     * The same overlay is handed to OcrDetectorProcessor when the recognizer is built and to
     * preview.start, so detections are drawn onto it.
     */
    public GraphicOverlay<OcrGraphic> graphicOverlay;
    public ScaleGestureDetector scaleDetector;

    // settings
    public static Set<String> SEARCH_WORDS = new TreeSet<String>();
    /**
     * Static, so this flag and SEARCH_WORDS outlive any single activity instance and are read
     * directly by OcrGraphic.draw on every frame.
     */
    public static boolean IS_SEARCH_ENABLED = false;
    public static String PATTERN  = "\\s*(=>|,|[.]|\\s)\\s*";

    // accessors used by the listeners
    public static ImageView accessTorch(OcrCaptureActivity activity) {
        return activity.torch;
    }

    public static CameraSource accessCameraSource(OcrCaptureActivity activity) {
        return activity.cameraSource;
    }

    public static GraphicOverlay accessGraphicOverlay(OcrCaptureActivity activity) {
        return activity.graphicOverlay;
    }

    public static void accessHideSearch(OcrCaptureActivity activity) {
        activity.hideSearch();
    }

    public static void accessShowSearch(OcrCaptureActivity activity) {
        activity.showSearch();
    }

    public static EditText accessSearchText(OcrCaptureActivity activity) {
        return activity.searchText;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // requestWindowFeature must run before setContentView, which is why the layout is inflated
        // only after the window flags are set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Extras are null when the launching intent carries none, hence the null check before
        // reading KEY_ICON.
        final Bundle extras = getIntent().getExtras();

        setContentView(R.layout.ocr_capture);

        preview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);
        searchLayout = findViewById(R.id.searchLayout);
        buttonsLayout = findViewById(R.id.buttonsLayout);
        searchText = findViewById(R.id.searchText);
        captureLines = findViewById(R.id.captureLines);
        torch = findViewById(R.id.torch);
        torch.setOnClickListener(new TorchClickListener(this));

        searchText.addTextChangedListener(new SearchTextWatcher(this));
        final ImageView capture = findViewById(R.id.capture);
        if (extras != null) {
            if (extras.containsKey(KEY_ICON)) {
                capture.setImageResource(extras.getInt(KEY_ICON));
            }
        }
        capture.setOnClickListener(new CaptureClickListener(this));
        captureLines.setOnClickListener(new CaptureLinesClickListener(this));
        // Set up the search button
        findViewById(R.id.search).setOnClickListener(new SearchClickListener(this));
        findViewById(R.id.clear).setOnClickListener(new ClearClickListener(this));

        // Runs last because both paths need views found above: createCameraSource uses
        // graphicOverlay, and the permission Snackbar is anchored to it.
        startCamera();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // 2 is the request code used in requestCameraPermission; any other code goes to the
        // default handling.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array is treated the same as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Unlike startCamera, which always asks for autofocus and uses flashEnabled, this path
            // takes both settings from the launching intent.
            final boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, false);
            final boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);
            createCameraSource(autoFocus, useFlash);
            return;
        }

        final DialogInterface.OnClickListener listener = new PermissionDeniedListener(this);
        new AlertDialog.Builder(this).setTitle(R.string.no_camera)
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }


    @Override
    public void onResume() {
        super.onResume();
        startPreview();
        // When search is off, one-millisecond animations snap the button bar down by the
        // search_height dimension and make the capture lines transparent, so the screen resumes in
        // its hidden state without a visible slide.
        if (!IS_SEARCH_ENABLED) {
            ObjectAnimator hideAnim = ObjectAnimator.ofFloat(buttonsLayout, View.TRANSLATION_Y,
                    getResources().getDimension(R.dimen.search_height));
            hideAnim.setDuration(1);
            hideAnim.setInterpolator(new DecelerateInterpolator());

            ObjectAnimator lineAnim = ObjectAnimator.ofFloat(captureLines, View.ALPHA, 0);
            lineAnim.setDuration(1);
            lineAnim.setInterpolator(new DecelerateInterpolator());

            hideAnim.start();
            lineAnim.start();
        }
        // Rebuilds the search box from the shared word set in TreeSet order, each word followed by
        // a space; for example {"milk", "bread"} becomes "bread milk ". setText also fires the
        // SearchTextWatcher registered in onCreate.
        StringBuilder words = new StringBuilder();
        for (String word : SEARCH_WORDS) {
            words.append(word).append(" ");
        }
        searchText.setText(words.toString());
    }

    /**
     * Touch event to work with scale gesture detector
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // scaleDetector is created in startCamera, which onCreate calls, so it exists before any
        // touch arrives.
        return scaleDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public final void startCamera() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            // Continuous autofocus is always requested on this path, whatever the intent says.
            final boolean autoFocus = true;
            createCameraSource(autoFocus, flashEnabled);
        } else {
            requestCameraPermission();
        }

        // Created whether or not the permission is granted, so onTouchEvent always has a detector.
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
    }

    public final void requestCameraPermission() {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        // When no rationale is needed the permission is requested straight away; otherwise an
        // indefinite Snackbar waits until the user taps OK.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, 2);
            return;
        }
        final View.OnClickListener listener = new RationaleActionListener(this, this, permissions);

        Snackbar.make(graphicOverlay, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    public final void startPreview() {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            // The error dialog is only shown; the method still goes on to start the preview.
            GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001).show();
        }
        if (cameraSource != null) {
            try {
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                // On a failed start the source is released and dropped, so later startPreview
                // calls do nothing until createCameraSource runs again.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @SuppressLint("InlinedApi")
    public final void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();
        TextRecognizer textRecognizer = new TextRecognizer.Builder(context).build();
        textRecognizer.setProcessor(new OcrDetectorProcessor(graphicOverlay));

        // A recognizer that is not yet operational yields no text; the only check made here is
        // whether low device storage is the likely cause.
        if (!textRecognizer.isOperational()) {
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky broadcast for the filter, so
            // a non-null result means a low-storage broadcast is in effect.
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
            }
        }

        // Requests the back camera at 1280x1024 and 15 fps; flash and focus modes are passed as
        // null when their option is off.
        cameraSource =
                new CameraSource.Builder(getApplicationContext(), textRecognizer)
                        .setFacing(CameraSource.CAMERA_FACING_BACK)
                        .setRequestedPreviewSize(1280, 1024)
                        .setRequestedFps(15.0f)
                        .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                        .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : null)
                        .build();
    }



    public final void showSearch() {
        // Slides the button bar from the current measured searchLayout height up to 0; the height
        // is 0 before layout, and then the slide covers no distance.
        ObjectAnimator showAnim = ObjectAnimator.ofFloat(buttonsLayout, View.TRANSLATION_Y,
                searchLayout.getHeight(), 0);
        showAnim.setDuration(200);
        showAnim.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator lineAnim = ObjectAnimator.ofFloat(captureLines, View.ALPHA, 1);
        lineAnim.setDuration(200);
        lineAnim.setInterpolator(new DecelerateInterpolator());

        showAnim.start();
        lineAnim.start();
        // Set after the animations are started; OcrGraphic picks up the new value on its next
        // draw.
        IS_SEARCH_ENABLED = true;
    }

    public final void hideSearch() {
        // Slides the button bar down by the measured searchLayout height, while onResume uses the
        // search_height dimension for the same offset.
        ObjectAnimator hideAnim = ObjectAnimator.ofFloat(buttonsLayout, View.TRANSLATION_Y,
                searchLayout.getHeight());
        hideAnim.setDuration(200);
        hideAnim.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator lineAnim = ObjectAnimator.ofFloat(captureLines, View.ALPHA, 0);
        lineAnim.setDuration(200);
        lineAnim.setInterpolator(new DecelerateInterpolator());

        hideAnim.start();
        lineAnim.start();
        IS_SEARCH_ENABLED = false;
    }

    /**
     * Applies zoom once per pinch gesture, when the gesture ends, rather than continuously.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        public ScaleListener() {}

        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled. If an event was not handled, the detector
         * will continue to accumulate movement until an event is
         * handled. This can be useful if an application, for example,
         * only wants to update scaling factors if the change is
         * greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false keeps the detector measuring from the gesture's start, so at
            // onScaleEnd the scale factor spans the whole pinch; for example, fingers moving from
            // 200 to 300 pixels apart give 1.5.
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         * this gesture. For example, if a gesture is beginning
         * with a focal point outside of a region where it makes
         * sense, onScaleBegin() may return false to ignore the
         * rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         * <p/>
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The source is null before the permission is granted or after a failed preview start,
            // and then the gesture is ignored.
            if (cameraSource != null) {
                cameraSource.doZoom(detector.getScaleFactor());
            }
        }
    }
}
