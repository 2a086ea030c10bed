package com.tortavio.pdfcreator.ui.document_editor.scan_picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.test.core.app.ApplicationProvider;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.scanlib.CropImageView;
import com.tortavio.pdfcreator.ui.PdfViewModel;
import com.tortavio.pdfcreator.ui.document_editor.DocumentEditorActivity;
import com.tortavio.pdfcreator.ui.document_editor.model.ImageData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Scan picture: the camera app (answered here) writes a photo, the user crops it, and Done puts
 * it on the editor's page as an image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private DocumentEditorActivity editor;
    private ShadowActivity.IntentForResult toScanner;
    private ScannerActivity scanner;

    /** The editor opens the scanner, which opens the camera app; the app takes a red and blue photo. */
    @Before
    public void takePhoto() throws Exception {
        // AsyncTask work runs on the calling thread, so its results are ready once the looper
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps the first test's (now gone) folders in a static cache.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // With CAMERA granted, the scanner can fire the capture intent with no permission prompt.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        // A fake camera app lets ACTION_IMAGE_CAPTURE resolve. CATEGORY_DEFAULT is needed because
        // implicit activity intents only match filters that carry it.
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(cameraApp);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(cameraApp, capture);

        editor = Robolectric.buildActivity(DocumentEditorActivity.class,
                new Intent(context, DocumentEditorActivity.class)
                        .putExtra(DocumentEditorActivity.EXTRA_ACTION, DocumentEditorActivity.VALUE_ACTION_NEW_FILE)
                        .putExtra(DocumentEditorActivity.EXTRA_FILE_NAME, "photos")
                        .putExtra(DocumentEditorActivity.EXTRA_DOCUMENT_TYPE, 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(editor).clickMenuItem(R.id.action_scan_picture);
        toScanner = shadowOf(editor).getNextStartedActivityForResult();
        // Robolectric does not launch the scanner by itself, so it is built from the intent the
        // editor sent.
        scanner = Robolectric.buildActivity(ScannerActivity.class, toScanner.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult toCamera = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCamera.intent.getAction());
        // A 200x100 photo: the left 100x100 square is red and the right half blue. The crop
        // assertions depend on this split.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.BLUE);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                photo.setPixel(x, y, Color.RED);
            }
        }
        // The camera app writes to the FileProvider Uri, which names a file in the app's Pictures folder.
        Uri output = toCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Nothing runs the camera app, so the photo is written straight to the file the scanner
        // named.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (OutputStream stream = new FileOutputStream(file)) {
            // JPEG is lossy, so later colour checks use ranges rather than exact values.
            photo.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        }
        // With EXTRA_OUTPUT the photo lives in that file, so the result carries no data intent.
        shadowOf(scanner).receiveResult(toCamera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void croppedPictureIsPutOnThePage() {
        CropImageView imageView = scanner.findViewById(R.id.imageView);
        // Drag the frame's bottom-right corner to the middle of the photo, then crop.
        float[] points = {200, 100, 100, 100};
        // The points are in photo pixels and are mapped to view pixels. Dragging the corner from
        // (200,100) to (100,100) leaves the frame on the red left square.
        imageView.getImageMatrix().mapPoints(points);
        touch(imageView, MotionEvent.ACTION_DOWN, points[0], points[1]);
        touch(imageView, MotionEvent.ACTION_MOVE, points[2], points[3]);
        touch(imageView, MotionEvent.ACTION_UP, points[2], points[3]);
        scanner.findViewById(R.id.cropButton).performClick();
        scanner.findViewById(R.id.doneButton).performClick();

        // The result data is a bare file path, read directly and compared later as Uri.fromFile.
        String path = shadowOf(scanner).getResultIntent().getData().toString();
        Bitmap cropped = decode(path);
        assertTrue(path.endsWith(".png"));
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        int pixel = cropped.getPixel(50, 50);
        // Centre of the red square; the thresholds allow for JPEG loss in the source.
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);

        // The scanner's result is handed back to the editor by hand, as with the launch.
        shadowOf(editor).receiveResult(toScanner.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        List<ImageData> images = new ViewModelProvider(editor).get(PdfViewModel.class).pagesDataList.get(0).imagesData;
        assertEquals(1, images.size());
        assertEquals(Uri.fromFile(new File(path)), images.get(0).originalFileUri);
    }

    @Test
    public void resetAfterCropReturnsTheWholePhoto() {
        // Cropping with the frame untouched and then resetting must return the original 200 px
        // wide photo.
        scanner.findViewById(R.id.cropButton).performClick();
        scanner.findViewById(R.id.resetButton).performClick();
        scanner.findViewById(R.id.doneButton).performClick();

        String path = shadowOf(scanner).getResultIntent().getData().toString();
        assertTrue(path.endsWith(".jpg"));
        assertEquals(200, decode(path).getWidth());
    }

    @Test
    public void cancelledRetakeKeepsTheEarlierPhotoAndLeavesNoFile() {
        scanner.findViewById(R.id.cameraButton).performClick();
        ShadowActivity.IntentForResult toCamera = shadowOf(scanner).getNextStartedActivityForResult();
        Uri output = toCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // After a cancelled retake, the first photo stays (width 200) and the file named for the
        // retake must not remain.
        shadowOf(scanner).receiveResult(toCamera.intent, Activity.RESULT_CANCELED, null);
        scanner.findViewById(R.id.doneButton).performClick();

        assertEquals(200, decode(shadowOf(scanner).getResultIntent().getData().toString()).getWidth());
        assertFalse(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).exists());
    }

    private static Bitmap decode(String path) {
        try (FileInputStream stream = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void touch(CropImageView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The image matrix maps into the content area, so the view's padding is added to reach
        // view coordinates.
        MotionEvent event = MotionEvent.obtain(now, now, action, x + view.getPaddingLeft(), y + view.getPaddingTop(), 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
