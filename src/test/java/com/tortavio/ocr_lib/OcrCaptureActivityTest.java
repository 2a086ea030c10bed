package com.tortavio.ocr_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.lifecycle.ViewModelProvider;
import androidx.test.core.app.ApplicationProvider;

import com.tortavio.ocr_lib.ui.camera.CameraSourcePreview;
import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.PdfViewModel;
import com.tortavio.pdfcreator.ui.document_editor.DocumentEditorActivity;
import com.tortavio.pdfcreator.ui.document_editor.widget.TextEditPageWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Scan text: the camera (ShadowCamera) shows a frame of printed words, the recognizer (tesseract)
 * finds them, and Capture hands them back to the editor as a new page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrCaptureActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void backCamera() {
        // Without a registered camera, the camera source finds no back camera to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // The search settings are static and outlive a test, so each test starts with search off
        // and no words.
        OcrCaptureActivity.IS_SEARCH_ENABLED = false;
        OcrCaptureActivity.SEARCH_WORDS.clear();
    }

    @Test
    public void printedWordsComeBackToTheEditorAsANewPage() throws Exception {
        // Granted before the screen starts, so it opens the camera instead of asking.
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.CAMERA);
        DocumentEditorActivity editor = Robolectric.buildActivity(DocumentEditorActivity.class,
                new Intent(context, DocumentEditorActivity.class)
                        .putExtra(DocumentEditorActivity.EXTRA_ACTION, DocumentEditorActivity.VALUE_ACTION_NEW_FILE)
                        .putExtra(DocumentEditorActivity.EXTRA_FILE_NAME, "scanned")
                        .putExtra(DocumentEditorActivity.EXTRA_DOCUMENT_TYPE, 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(editor).clickMenuItem(R.id.action_scan);
        // The editor starts the scan for a result; its intent is replayed below to deliver that
        // result.
        ShadowActivity.IntentForResult toOcr = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(OcrCaptureActivity.class.getName(), toOcr.intent.getComponent().getClassName());
        OcrCaptureActivity ocr = startCamera(toOcr.intent);
        show(ocr, "QUICK BROWN FOX");
        ocr.findViewById(R.id.capture).performClick();

        assertTrue(ocr.isFinishing());
        // Hands the capture screen's result to the editor as the system would.
        shadowOf(editor).receiveResult(toOcr.intent, shadowOf(ocr).getResultCode(), shadowOf(ocr).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The new file's first page plus the scanned one.
        assertEquals(2, new ViewModelProvider(editor).get(PdfViewModel.class).pagesDataList.size());
        TextEditPageWidget page = (TextEditPageWidget) ((ViewFlipper) editor.findViewById(R.id.viewFlipper)).getChildAt(1);
        // trim, as the recognized text may carry a trailing newline.
        assertEquals("QUICK BROWN FOX", page.getEditText().getText().toString().trim());
    }

    @Test
    public void captureLinesReturnsOnlyTheLinesWithASearchWord() throws Exception {
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.CAMERA);
        OcrCaptureActivity ocr = startCamera(new Intent(context, OcrCaptureActivity.class));
        ocr.findViewById(R.id.search).performClick();
        ((EditText) ocr.findViewById(R.id.searchText)).setText("Fox, jumps");
        show(ocr, "QUICK BROWN FOX", "LAZY DOGS SLEEP");

        ocr.findViewById(R.id.captureLines).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(ocr).getResultCode());
        // Only the first line holds a search word, and each returned line ends with a newline.
        assertEquals("QUICK BROWN FOX\n", shadowOf(ocr).getResultIntent().getStringExtra(OcrCaptureActivity.KEY_TEXT));
    }

    @Test
    public void deniedCameraPermissionClosesTheScreen() {
        OcrCaptureActivity ocr = Robolectric.buildActivity(OcrCaptureActivity.class).setup().get();
        // Called directly as if the system answered. The screen was started without the
        // permission.
        ocr.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button closes the screen; the idle lets pending main-thread work run before
        // the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ocr.isFinishing());
    }

    /** Starts the screen and creates the preview surface, which opens the camera. */
    private static OcrCaptureActivity startCamera(Intent intent) {
        OcrCaptureActivity ocr = Robolectric.buildActivity(OcrCaptureActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceView surface = (SurfaceView) ((CameraSourcePreview) ocr.findViewById(R.id.preview)).getChildAt(0);
        // The fake surface holder never calls its callbacks itself, so surfaceCreated is delivered
        // here.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return ocr;
    }

    /** Feeds one preview frame with the given lines printed on it and waits for its text boxes. */
    private static void show(OcrCaptureActivity ocr, String... lines) throws InterruptedException {
        // The frame goes in through the shadow of the camera held in the camera source's private
        // field.
        Camera camera = ReflectionHelpers.getField(ocr.cameraSource, "camera");
        Camera.Size size = ocr.cameraSource.getPreviewSize();
        // The frame matches the preview size, so its length is width * height * 3 / 2.
        shadowOf(camera).invokePreviewCallback(nv21(printed(size.width, size.height, lines)));
        // Recognition runs off the main thread, so this polls for up to 60 s until the overlay
        // holds any text box.
        long end = System.currentTimeMillis() + 60000;
        while (ocr.graphicOverlay.getGraphics().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Drains the main looper so posted work is done before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap printed(int width, int height, String... lines) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(56);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 40, 160 + i * 90, paint);
        }
        return bitmap;
    }

    /** NV21, as a camera gives it: the Y plane, then V and U for each 2x2 block. */
    private static byte[] nv21(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        // One Y byte per pixel, plus one V and one U byte per 2x2 block. E.g. 640x480 gives 307200
        // + 153600 = 460800 bytes.
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int b = p & 0xff;
                // Integer BT.601 luma in video range: black gives 16, white gives 235.
                out[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Each 2x2 block takes its chroma from its top-left pixel, not from an average.
                if (y % 2 == 0 && x % 2 == 0) {
                    // Row y/2 of the interleaved plane starts at w*h + (y/2)*w. x is even, so V
                    // and U land at x and x+1.
                    int uv = w * h + (y / 2) * w + x;
                    out[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }
}
