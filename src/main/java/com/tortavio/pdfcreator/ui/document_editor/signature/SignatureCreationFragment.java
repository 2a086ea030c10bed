/*
 * Lets the user draw a signature with a finger, pick its stroke color and width, and save it
 * through FileUtils. Each touch move draws a line segment plus a round dot onto a square mutable
 * bitmap shown in one image view, while a second small bitmap previews the current pen as a
 * horizontal stroke. The instance is retained across configuration changes, so the bitmaps, color
 * and width survive, and setupBitmap reuses them while rebuilding only the canvases and view
 * bindings. Save stores the bitmap, notifies the target fragment, then dismisses.
 */
package com.tortavio.pdfcreator.ui.document_editor.signature;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tortavio.pdfcreator.R;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.tortavio.pdfcreator.utils.FileUtils;

public class SignatureCreationFragment extends DialogFragment implements View.OnTouchListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, ColorPickerDialogListener {
    public static final String FRAGMENT_TAG = "SignatureCreationFrag";
    private SignatureCreationListener listener;
    ImageView signatureImageView;
    ImageView sampleImageView;
    /**
     * Drawing surface for the signature; it survives rotation with the retained instance, and
     * Clear sets it to null so setupBitmap allocates a blank one.
     */
    Bitmap signatureBitmap;
    Canvas signatureCanvas;
    /**
     * Pen preview, redrawn by refreshSampleView after every color or width change.
     */
    Bitmap sampleBitmap;
    Canvas sampleCanvas;
    private int sampleWidth;
    private int sampleHeight;
    Paint paint;
    /**
     * Last touch point; each move draws a segment from here to the new point.
     */
    float prevX;
    float prevY;
    float strokeWidth = 15f;
    /**
     * Radius of the dots drawn at segment ends, which round off joints because Paint draws lines
     * with butt caps by default. A width of 15 gives a radius of 7.5.
     */
    private float halfStroke = strokeWidth / 2;
    private int color = Color.BLACK;

    SeekBar widthSeekBar;

    /**
     * The listener must be a Fragment; it is kept as the target so onCreateDialog can recover it.
     */
    public static SignatureCreationFragment getInstance(SignatureCreationListener listener) {
        SignatureCreationFragment signatureCreationFragment = new SignatureCreationFragment();
        signatureCreationFragment.listener = listener;
        signatureCreationFragment.setTargetFragment((Fragment) listener, 0);
        return signatureCreationFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object, and with it the bitmaps and pen settings, across activity recreation;
        // only the dialog and its views are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The instance is retained, so after rotation the list dialog it reports to is a new one.
        listener = (SignatureCreationListener) getTargetFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_signature_creation, null);

        // A new Paint for each built dialog, seeded from the retained color and strokeWidth so the
        // pen is unchanged after rotation.
        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);

        signatureImageView = view.findViewById(R.id.signatureImageView);
        sampleImageView = view.findViewById(R.id.sampleImageView);
        sampleImageView.setOnClickListener(this);

        widthSeekBar = view.findViewById(R.id.widthSeekBar);
        // Set before the listener is attached, so no callback runs here; onProgressChanged also
        // ignores changes not made by the user.
        widthSeekBar.setProgress((int) strokeWidth);
        widthSeekBar.setOnSeekBarChangeListener(this);

        view.findViewById(R.id.colorButton).setOnClickListener(this);
        view.findViewById(R.id.saveButton).setOnClickListener(this);
        view.findViewById(R.id.clearButton).setOnClickListener(this);
        view.findViewById(R.id.cancelButton).setOnClickListener(this);

        // Must run before refreshSampleView, which draws on the sampleCanvas that setupBitmap
        // creates.
        setupBitmap();
        refreshSampleView();

        builder.setView(view);
        return builder.create();
    }

    private void refreshSampleView() {
        sampleCanvas.drawColor(Color.WHITE);
        // For a 200 by 50 sample the line runs from x 20 to x 180 at y 25 (integer division of the
        // height), and the circles round off both ends.
        sampleCanvas.drawLine(sampleWidth*0.1f, sampleHeight/2, sampleWidth*0.9f, sampleHeight /2, paint);
        sampleCanvas.drawCircle(sampleWidth*0.1f, sampleHeight /2, halfStroke, paint);
        sampleCanvas.drawCircle(sampleWidth*0.9f, sampleHeight /2, halfStroke, paint);
        sampleImageView.invalidate();
    }

    private void setupBitmap() {
        // Allocates only when no bitmap is kept, so a retained drawing is reused; the canvas and
        // view bindings are redone every time because the views are new.
        if (signatureBitmap == null) {
            Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
            int size = (int) getResources().getDimension(R.dimen.image_size);
            // Side length is the image_size dimension in pixels, truncated to int; a new ARGB_8888
            // bitmap starts fully transparent.
            signatureBitmap = Bitmap.createBitmap(size, size, conf); // this creates a MUTABLE bitmap
        }
        signatureImageView.setFocusable(true);
        signatureImageView.setClickable(true);
        signatureImageView.setImageBitmap(signatureBitmap);
        signatureImageView.setOnTouchListener(this);
        signatureCanvas = new Canvas(signatureBitmap);

        if (sampleBitmap == null) {
            Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
            sampleWidth = (int) getResources().getDimension(R.dimen.sample_width);
            sampleHeight = (int) getResources().getDimension(R.dimen.sample_height);
            sampleBitmap = Bitmap.createBitmap(sampleWidth, sampleHeight, conf); // this creates a MUTABLE bitmap
        }
        sampleImageView.setImageBitmap(sampleBitmap);
        sampleCanvas = new Canvas(sampleBitmap);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Stops the parent from intercepting the rest of this gesture, so a drag keeps drawing
        // instead of being taken over.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            // DOWN only records the start point, so a tap without movement draws nothing.
            case MotionEvent.ACTION_DOWN:
                prevX = x;
                prevY = y;
                break;
            case MotionEvent.ACTION_UP:
                // Nothing
                break;
            case MotionEvent.ACTION_MOVE:
                // The dot at the new point fills the gap between this segment and the next one.
                signatureCanvas.drawLine(prevX, prevY, x, y, paint);
                signatureCanvas.drawCircle(x, y, halfStroke, paint);
                prevX = x;
                prevY = y;
                signatureImageView.invalidate();
                break;
        }
        // Consuming every event keeps the later MOVE and UP events coming to this listener.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clearButton) {
            // With the bitmap gone, setupBitmap allocates a fresh transparent one and binds it to
            // the view and a new canvas.
            signatureBitmap = null;
            setupBitmap();
        } else if (v.getId() == R.id.colorButton || v.getId() == R.id.sampleImageView) {
            // This fragment registers itself as the picker listener, so the choice comes back
            // through onColorSelected; the picker is shown on the activity fragment manager.
            ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
                    .setDialogId(-102)
                    .setColor(color)
                    .setShowAlphaSlider(false)
                    .create();
            dialog.setColorPickerDialogListener(this);
            dialog.show(getActivity().getSupportFragmentManager(), "ColorPickerDialog");
        }

        // Save runs before dismiss, so getActivity is still available when the bitmap is stored
        // and the listener is told.
        if (v.getId() == R.id.saveButton) {
            saveSignature();
            dismiss();
        }
        if (v.getId() == R.id.cancelButton) {
            dismiss();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.widthSeekBar && fromUser) {
            // Progress 0 maps to width 1, so the stroke never becomes zero; progress 9 gives width
            // 10 and a half-stroke of 5.
            strokeWidth = progress + 1;
            paint.setStrokeWidth(strokeWidth);
            halfStroke = strokeWidth / 2;
            refreshSampleView();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void saveSignature() {
        FileUtils.storeSignatureInLocalFolder(getActivity().getApplicationContext(), signatureBitmap);
        // Null when the fragment was built without getInstance and no target fragment was set.
        if (listener != null) {
            listener.onSignatureCreated();
        }
    }

    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        // Kept in the field as well as the paint, so a dialog rebuilt after rotation creates its
        // Paint with this color.
        this.color = color;
        paint.setColor(color);
        refreshSampleView();
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        // Do nothing
    }

    /**
     * Implemented by the fragment passed to getInstance, which is called once a signature has been
     * stored.
     */
    interface SignatureCreationListener {
        void onSignatureCreated();
    }
}
