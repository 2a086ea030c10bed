package com.tortavio.pdfcreator.ui.document_editor;

import static com.tortavio.pdfcreator.ui.document_editor.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.document_editor.model.ImageData;
import com.tortavio.pdfcreator.ui.document_editor.model.PageData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {

    @Before
    public void setUp() {
        // Set before any activity starts, so picture loads finish inside each step.
        runTasksAtOnce();
    }

    @Test
    public void imageIsAddedSelectedTurnedMovedScaledSavedAndRemoved() throws Exception {
        DocumentEditorActivity activity = start(newDocument("album", 0)).get();
        Uri picture = picture("photo.png", 800, 600);

        menu(activity, R.id.action_add_image);
        // The hint is shown only on the first use.
        yes(); // the first time a hint explains it
        pick(activity, picture);

        ViewGroup images = page(activity, 0).findViewById(R.id.imagesView);
        ImageView image = (ImageView) images.getChildAt(0);
        ImageData data = model(activity).pagesDataList.get(0).imagesData.get(0);
        // A newly added image is selected at once.
        assertSame(image, fragment(activity).getSelectedImageView());
        assertEquals(picture, data.originalFileUri);
        // Sampled down to 80% of the longer screen side (470 px), keeping the proportions.
        assertEquals(376, data.width);
        assertEquals(282, data.height);

        menu(activity, R.id.action_rotate_right);
        menu(activity, R.id.action_rotate_right);
        menu(activity, R.id.action_rotate_left);
        // Right, right, left: 90 + 90 - 90 = 90 degrees.
        assertEquals(90, data.angle);
        // At 90 degrees width and height swap: 376 x 282 becomes 282 x 376.
        assertEquals(282, data.width);

        int x = data.x;
        int y = data.y;
        // A drag moves the image by the pointer's travel: (80 - 50, 100 - 60) = (+30, +40).
        touch(image, MotionEvent.ACTION_DOWN, 50, 60);
        touch(image, MotionEvent.ACTION_MOVE, 80, 100);
        touch(image, MotionEvent.ACTION_UP, 80, 100);
        assertEquals(x + 30, data.x);
        assertEquals(y + 40, data.y);
        // Going from a span of 200 to 400 doubles the scale, so the layout width becomes 282 * 2 =
        // 564.
        pinch(image, 200, 400);
        assertEquals(2f, data.scale, 0.01f);
        assertEquals(564, image.getLayoutParams().width);

        menu(activity, R.id.action_done_image);
        // Done clears the selection, and a long click selects the image again.
        assertNull(fragment(activity).getSelectedImageView());
        image.performLongClick();
        assertSame(image, fragment(activity).getSelectedImageView());

        menu(activity, R.id.action_save);
        // The writer thread saves later. Waits until the document is marked completed.
        JSONObject saved = saved("album", json -> json.getBoolean("completed")).getJSONArray("pageDataArray")
                .getJSONObject(0).getJSONArray("imageDataArray").getJSONObject(0);
        assertEquals(x + 30, saved.getInt("x"));
        assertEquals(282, saved.getInt("width"));
        assertEquals(376, saved.getInt("height"));
        assertEquals(2.0, saved.getDouble("scale"), 0.01);
        assertEquals(90, saved.getInt("angle"));
        File copy = new File(data.internalFileUri.getPath());
        // The copy is kept in a private directory named after the document.
        assertEquals(new File(activity.getDir("album", 0), copy.getName()), copy);
        assertTrue(copy.exists());

        menu(activity, R.id.action_remove_image);
        yes();
        assertEquals(0, images.getChildCount());
        assertTrue(model(activity).pagesDataList.get(0).imagesData.isEmpty());
        // The copy is deleted asynchronously; this waits up to 100 * 20 ms = 2 s.
        for (int i = 0; i < 100 && copy.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(copy.exists());
    }

    @Test
    public void imageDocumentAsksForEachPageBackground() throws Exception {
        // Type 1 asks for a page background from the gallery at once, with no menu step.
        DocumentEditorActivity activity = start(newDocument("scans", 1)).get();
        Uri first = picture("first.png", 300, 400);
        pick(activity, first);
        menu(activity, R.id.action_add_page);
        pick(activity, picture("second.png", 300, 400));

        PageData page = model(activity).pagesDataList.get(0);
        assertEquals(first, page.originalBackgroundFileUri);
        assertEquals(2, flipper(activity).getChildCount());
        assertNotNull(((ImageView) page(activity, 1).findViewById(R.id.backgroundImage)).getDrawable());
        // Text cannot be edited on the pages of an image document.
        assertFalse(page(activity, 1).getEditText().isEnabled());
    }

    /** Answers the gallery the editor opened with the picture. */
    private static void pick(DocumentEditorActivity activity, Uri picture) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
        idle();
    }

    private static void touch(ImageView image, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    /** Two fingers moving apart from one span to another. */
    private static void pinch(ImageView image, float fromSpan, float toSpan) {
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Adding (1 << ACTION_POINTER_INDEX_SHIFT) marks the second finger, index 1, as the one
        // going down.
        image.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fromSpan));
        // The first move at the starting span sets the baseline. The scale then grows across two
        // steps.
        image.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_MOVE, fromSpan));
        image.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_MOVE, (fromSpan + toSpan) / 2));
        image.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_MOVE, toSpan));
        image.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), toSpan));
        idle();
    }

    private static MotionEvent twoFingers(long time, int action, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 is at x = 100 and finger 1 at 100 + span, so the fingers are exactly span
            // apart.
            coords[i].x = 100 + i * span;
            coords[i].y = 100;
        }
        // Two pointers, with meta and button state 0, precision 1 on both axes, and device, edge
        // flags, source and flags all 0.
        return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
