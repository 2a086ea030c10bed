/*
 * Runs the camera-capture and crop screen: it photographs a page into an app-private picture file,
 * shows it for cropping, and returns the chosen image URI to the caller. All file paths live in
 * the activity-scoped PdfViewModel, not in fields, so the camera, scan and cropped paths survive a
 * configuration change. getImageUri prefers the cropped path over the scan path, and loadImage
 * passes the result to the inherited onPictureChosen. A first launch with no image asks for the
 * camera permission and opens the camera, while a recreated activity only reloads the current
 * image. Captures arrive through onActivityResult, and each crop is written to a PNG file that the
 * first crop creates and later crops overwrite.
 */
package com.tortavio.pdfcreator.ui.document_editor.scan_picture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProviders;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.scanlib.ScanActivity;
import com.tortavio.pdfcreator.ui.PdfViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScannerActivity extends ScanActivity implements View.OnClickListener  {
    private static final String TAG = "ScannerActivity";
    /**
     * Request codes for the permission prompt and for the camera result;
     * onRequestPermissionsResult and onActivityResult each match on their own code.
     */
    static final int PERMISSION_CODE_CAMERA = 0x343;
    static final int REQUEST_CODE_CAMERA = 0x342;

    /**
     * Holder of the camera, scan and cropped file paths that the methods below read and write.
     */
    private PdfViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanner);

        // Scoped to this activity, so a recreated activity gets the same view model back, along
        // with its paths.
        viewModel = ViewModelProviders.of(this).get(PdfViewModel.class);

        imageView = findViewById(R.id.imageView);
        imageView.setColor(getResources().getColor(R.color.material_color_primary));

        findViewById(R.id.cameraButton).setOnClickListener(this);
        findViewById(R.id.cropButton).setOnClickListener(this);
        findViewById(R.id.resetButton).setOnClickListener(this);
        findViewById(R.id.doneButton).setOnClickListener(this);

        // The camera opens by itself only on a first creation with no known image; after
        // recreation the stored image is shown again instead.
        if (savedInstanceState == null) {
            if (getImageUri() == null) {
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] { Manifest.permission.CAMERA }, PERMISSION_CODE_CAMERA);
                } else {
                    openCamera();
                }
            }
        } else {
            loadImage();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cameraButton) {
            if (checkSelfPermission(android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { android.Manifest.permission.CAMERA },
                        PERMISSION_CODE_CAMERA);
            } else {
                openCamera();
            }
        } else if (v.getId() == R.id.cropButton) {
            cropToSelection();
        } else if (v.getId() == R.id.resetButton) {
            reset();
        } else if (v.getId() == R.id.doneButton) {
            // Hands back the cropped file if there is one, else the original capture; with no
            // image the data is null but the result is still RESULT_OK.
            Intent intent = new Intent();
            intent.setData(getImageUri());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-reads the current grant state instead of grantResults; a denial only shows a toast.
        if (requestCode == PERMISSION_CODE_CAMERA) {
            if (checkSelfPermission(android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.camera_picture_permission_message, Toast.LENGTH_LONG).show();
            } else {
                openCamera();
            }
        }
    }

    @Override
    public void reset() {
        // Clearing the cropped path makes getImageUri fall back to the scan path, so loadImage
        // redisplays the uncropped photo.
        viewModel.setCroppedUriString(null);
        loadImage();
    }

    @Override
    public void onCropped() {
        // The first crop after a capture or reset creates a new PNG file and records its path;
        // later crops overwrite that same file.
        if (viewModel.getCroppedUriString() == null) {
            try {
                createCroppedFile();
            } catch(IOException io) {
                Log.e(TAG, "onCropped: ", io);
            }
        }
        // Takes the bitmap the image view currently shows; the cast needs its drawable to be a
        // BitmapDrawable.
        Bitmap croppedImage = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        try(FileOutputStream fos = new FileOutputStream(viewModel.getCroppedUriString())) {
            // PNG is lossless, so the quality value 100 does not change the output.
            croppedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch(IOException io) {
            Log.e(TAG, "onCropped: ", io);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful capture becomes the scan path, and any earlier crop is dropped so
        // getImageUri returns the new photo.
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            viewModel.setScanUriString(viewModel.cameraUriString);
            viewModel.setCroppedUriString(null);
            loadImage();
        } else if (requestCode == REQUEST_CODE_CAMERA && viewModel.cameraUriString != null) {
            // A cancelled capture leaves its new file empty: it is deleted, and the earlier photo
            // stays.
            new File(viewModel.cameraUriString).delete();
        }
    }

    private Uri getImageUri() {
        if (viewModel.getCroppedUriString() != null) {
            return Uri.parse(viewModel.getCroppedUriString());
        } else if (viewModel.getScanUriString() != null) {
            return Uri.parse(viewModel.getScanUriString());
        } else {
            return null;
        }
    }

    private void loadImage() {
        Uri uri = getImageUri();
        // Does nothing when no path is known yet.
        if (uri != null) onPictureChosen(uri);
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity is null when no installed app handles the capture intent, and then no
        // camera opens.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File image = null;
            try {
                image = createImageFile();
            } catch (IOException ex) {
                Log.e(TAG, "openCamera: ", ex);
            }
            if (image != null) {
                try {
                    // The camera app gets a content URI from the FileProvider rather than the raw
                    // path; the authority string must match the provider the app declares.
                    Uri imageUri = FileProvider.getUriForFile(this, "com.tortavio.pdfcreator.provider", image);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, REQUEST_CODE_CAMERA);
                } catch (Exception e) {
                    Toast.makeText(this, "Could not open picture", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }

    private File createImageFile() throws IOException {
        return createImageFile21();
    }

    /**
     * Names the file after the current millisecond count and creates it empty if missing; a
     * creation failure is only logged, and the path is recorded anyway.
     */
    private File createImageFile19() {
        // Replaces the VM policy with one built with no checks enabled.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        String picName = System.currentTimeMillis() + ".jpg";
        File mediaStorage = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(mediaStorage, picName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "" + e);
            }
        }
        viewModel.cameraUriString = file.getAbsolutePath();
        return file;
    }

    private File createImageFile21() throws IOException {
        // For a capture at 14:05:09 the prefix reads IMG_, the date, then _140509_; createTempFile
        // adds random digits before .jpg, so two captures in the same second still get distinct
        // files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        // The path is recorded before the camera runs; onActivityResult makes it the scan path
        // only after a capture.
        viewModel.cameraUriString = image.getAbsolutePath();
        return image;
    }

    /**
     * Same naming as the camera file but ending in .png to match the encoding in onCropped; the
     * file starts empty and onCropped fills it.
     */
    private void createCroppedFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".png", storageDir);
        viewModel.setCroppedUriString(image.getAbsolutePath());
    }
}
