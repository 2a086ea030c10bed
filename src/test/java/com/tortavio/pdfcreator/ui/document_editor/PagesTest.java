package com.tortavio.pdfcreator.ui.document_editor;

import static com.tortavio.pdfcreator.ui.document_editor.EditorTestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.tortavio.pdfcreator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Adding, navigating and removing pages, and keeping each page's text and undo history tied to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Test
    public void pagesAreAddedVisitedAndRemovedAfterAsking() {
        ActivityController<DocumentEditorActivity> controller = start(newDocument("pages", 0));
        DocumentEditorActivity activity = controller.get();
        ViewFlipper flipper = flipper(activity);
        // With a single page the remove item is hidden.
        assertFalse(menuShows(activity, R.id.action_remove_page));

        type(page(activity, 0).getEditText(), "one");
        menu(activity, R.id.action_add_page);
        type(page(activity, 1).getEditText(), "two");
        menu(activity, R.id.action_add_page);
        type(page(activity, 2).getEditText(), "three");
        assertEquals(3, flipper.getChildCount());
        // A newly added page becomes the shown one.
        assertEquals(2, flipper.getDisplayedChild());
        assertTrue(menuShows(activity, R.id.action_remove_page));

        click(activity.getWindow().getDecorView(), R.id.navPrevButton);
        assertEquals(1, flipper.getDisplayedChild());
        // A right-to-left swipe goes to the next page, and left-to-right goes back.
        swipe(flipper, 250, 20);
        assertEquals(2, flipper.getDisplayedChild());
        swipe(flipper, 20, 250);
        assertEquals(1, flipper.getDisplayedChild());

        menu(activity, R.id.action_remove_page);
        // Answering no to the removal question keeps all three pages.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, flipper.getChildCount());
        menu(activity, R.id.action_remove_page);
        yes();

        assertEquals(2, flipper.getChildCount());
        assertEquals(2, model(activity).pagesDataList.size());
        // Removing the second page ("two") moves "three" up to index 1.
        assertEquals("three", model(activity).pagesDataList.get(1).text);
        // The page that moved up keeps writing into its own data.
        type(page(activity, 1).getEditText(), "!");
        assertEquals("three!", model(activity).pagesDataList.get(1).text);
        assertEquals("one", model(activity).pagesDataList.get(0).text);

        // A page added after the removal gets its own history: undo on "three!" stays in its own.
        menu(activity, R.id.action_add_page);
        type(page(activity, 2).getEditText(), "four");
        click(activity.getWindow().getDecorView(), R.id.navPrevButton);
        click(page(activity, 1), R.id.undoButton);
        // Undo on the second page changes only that page; the page added after it keeps "four".
        assertTrue(page(activity, 1).getEditText().getText().toString().startsWith("three"));
        assertEquals("four", page(activity, 2).getEditText().getText().toString());
        // The histories follow their pages through a recreation too.
        controller.recreate();
        idle();
        type(page(controller.get(), 1).getEditText(), "?");
        click(page(controller.get(), 1), R.id.undoButton);
        assertTrue(page(controller.get(), 1).getEditText().getText().toString().startsWith("three"));
    }

    /** A finger moving across an empty part of the page. */
    private static void swipe(ViewFlipper flipper, float fromX, float toX) {
        // The swipe runs across the vertical middle with a midpoint move, 50 ms apart, so it reads
        // as a drag and not a tap.
        float y = flipper.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }
}
