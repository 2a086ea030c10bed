package com.tortavio.pdfcreator.scanlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base screen for scanning a picture: shows it in a crop view, crops it to the chosen frame and
 * resets the frame. Subclasses set {@link #imageView} from their layout and get {@link #onCropped()}
 * after each crop.
 */
public class ScanActivity extends AppCompatActivity {
    /**
     * Log tag for load failures.
     */
    private static final String TAG = "ScanActivity";
    /** Larger pictures are loaded subsampled, so a camera photo fits in memory. */
    private static final int MAX_SIZE = 2048;

    protected CropImageView imageView;

    /**
     * Loads the picture at the Uri's path (a plain file path, with or without the file scheme) into
     * the crop view, with the frame around the whole picture.
     */
    public void onPictureChosen(Uri uri) {
        // Only a file path works; a content Uri's path is not a readable file.
        String path = uri.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode returns no bitmap but fills outWidth and outHeight.
        decode(path, options);
        int sampleSize = 1;
        // Halves until both sides fit. A 4000 x 3000 photo gives 2: 2000 x 1500. If the bounds
        // could not be read, the loop does not run and the second decode fails.
        while (options.outWidth / sampleSize > MAX_SIZE || options.outHeight / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        // Fresh options, since inJustDecodeBounds would stop the bitmap being returned.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = decode(path, options);
        if (bitmap == null) {
            Log.e(TAG, "Could not load picture " + path);
            return;
        }
        // This also resets the frame around the whole picture.
        imageView.setImageBitmap(bitmap);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream stream = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {
            Log.e(TAG, "Could not read picture " + path, e);
            return null;
        }
    }

    /** Replaces the picture with the part inside the frame, then calls {@link #onCropped()}. */
    public void cropToSelection() {
        Bitmap cropped = imageView.getCroppedBitmap();
        // No picture or an empty frame: nothing changes and onCropped is not called.
        if (cropped == null) {
            return;
        }
        // The frame goes back around the whole cropped picture.
        imageView.setImageBitmap(cropped);
        onCropped();
    }

    /** Puts the frame back around the whole picture. */
    public void reset() {
        imageView.resetSelection();
    }

    /** Called after {@link #cropToSelection()} has put the cropped picture in the view. */
    public void onCropped() {
    }
}
