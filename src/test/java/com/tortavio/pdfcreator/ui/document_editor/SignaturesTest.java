package com.tortavio.pdfcreator.ui.document_editor;

import static com.tortavio.pdfcreator.ui.document_editor.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.document_editor.signature.SignatureCreationFragment;
import com.tortavio.pdfcreator.ui.document_editor.signature.SignatureDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignaturesTest {

    @Test
    public void signatureIsDrawnSavedInsertedAsAnImageAndDeleted() {
        runTasksAtOnce();
        DocumentEditorActivity activity = start(newDocument("contract", 0)).get();
        menu(activity, R.id.action_signature);
        View list = shown(activity, SignatureDialogFragment.class);
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        click(list, R.id.addButton);
        View pad = shown(activity, SignatureCreationFragment.class);
        View canvas = pad.findViewById(R.id.signatureImageView);
        stroke(canvas, 10, 10, 100, 10);
        click(pad, R.id.clearButton);
        SeekBar width = pad.findViewById(R.id.widthSeekBar);
        // Width is set through the listener, as a user drag would. The pixel at (50,54), 4 px
        // below the y=50 stroke, must still be painted, which a thin line would miss.
        shadowOf(width).getOnSeekBarChangeListener().onProgressChanged(width, 9, true);
        click(pad, R.id.colorButton);
        AlertDialog picker = (AlertDialog) dialog(activity, "ColorPickerDialog");
        // The neutral button switches the picker to the view that holds the hex field; without it
        // cpv_hex is not found.
        picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        EditText hex = picker.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex);
        // The field is focused before typing, so the entry is handled like input typed by hand.
        hex.requestFocus();
        hex.setText("0000FF");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the picker close and the new colour reach the pad before the second stroke.
        idle();
        stroke(canvas, 10, 50, 100, 50);
        click(pad, R.id.saveButton);

        // Saving writes exactly one file into the app-private "signatures" folder.
        File[] saved = activity.getDir("signatures", 0).listFiles();
        assertEquals(1, saved.length);
        Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
        // 0000FF comes back as opaque blue 0xFF0000FF. Saved pixels line up with view coordinates,
        // so the stroke drawn at y=50 is found at y=50.
        assertEquals(0xFF0000FF, png.getPixel(50, 50));
        assertEquals(0xFF0000FF, png.getPixel(50, 54));
        assertEquals(0, png.getPixel(50, 10));

        RecyclerView signatures = list.findViewById(R.id.recyclerView);
        assertEquals(1, signatures.getAdapter().getItemCount());
        // Rows get view holders only once laid out; without measure and layout,
        // findViewHolderForAdapterPosition returns null.
        signatures.measure(0, 0);
        signatures.layout(0, 0, 400, 400);
        signatures.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.signatureView).performClick();
        idle();
        // Tapping a signature adds it as the first image of page 1, pointing at the saved file
        // itself.
        assertEquals(Uri.fromFile(saved[0]), model(activity).pagesDataList.get(0).imagesData.get(0).originalFileUri);

        menu(activity, R.id.action_done_image);
        menu(activity, R.id.action_signature);
        signatures = shown(activity, SignatureDialogFragment.class).findViewById(R.id.recyclerView);
        signatures.measure(0, 0);
        signatures.layout(0, 0, 400, 400);
        signatures.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deleteView).performClick();
        idle();
        // Deleting asks first. After the yes, both the list entry and the file on disk are gone.
        yes();
        assertEquals(0, signatures.getAdapter().getItemCount());
        assertFalse(saved[0].exists());
    }

    @Test
    public void signatureDialogsKeepWorkingAcrossARecreation() {
        runTasksAtOnce();
        ActivityController<DocumentEditorActivity> controller = start(newDocument("turned", 0));
        menu(controller.get(), R.id.action_signature);
        click(shown(controller.get(), SignatureDialogFragment.class), R.id.addButton);
        // Recreating while the drawing pad is open: the pad and the list beneath it must both come
        // back and still be connected.
        controller.recreate();
        View pad = shown(controller.get(), SignatureCreationFragment.class);
        stroke(pad.findViewById(R.id.signatureImageView), 10, 10, 100, 10);
        click(pad, R.id.saveButton);
        // A save from the recreated pad must reach the recreated list.
        RecyclerView signatures = shown(controller.get(), SignatureDialogFragment.class).findViewById(R.id.recyclerView);
        assertEquals(1, signatures.getAdapter().getItemCount());

        controller.recreate();
        signatures = shown(controller.get(), SignatureDialogFragment.class).findViewById(R.id.recyclerView);
        signatures.measure(0, 0);
        signatures.layout(0, 0, 400, 400);
        signatures.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.signatureView).performClick();
        idle();
        // The insert goes into the model of the current activity, not the one destroyed by
        // recreate.
        assertEquals(1, model(controller.get()).pagesDataList.get(0).imagesData.size());
    }

    /** The content of the shown dialog of this kind. */
    private static View shown(DocumentEditorActivity activity, Class<? extends DialogFragment> kind) {
        // Pending fragment transactions must run before the fragments are searched.
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(fragment)) {
                // The decor view holds the whole window, buttons included, so ids anywhere in the
                // dialog can be found.
                return ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
            }
        }
        throw new AssertionError(kind.getSimpleName() + " not shown");
    }

    private static void stroke(View canvas, float x1, float y1, float x2, float y2) {
        // One gesture: down, a move 10 ms later and an up 20 ms after the start, all sharing the
        // same down time.
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }
}
