package com.tortavio.pdfcreator.ui.document_editor;

import static com.tortavio.pdfcreator.ui.document_editor.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.tortavio.pdfcreator.ConsentMainActivity;
import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LeavingTest {

    @Test
    public void backAsksUntilToldNotToAndThenReturnsToTheList() {
        DocumentEditorActivity activity = start(newDocument("draft", 0)).get();
        activity.onBackPressed();
        idle();
        // The negative button means stay, so the editor keeps running.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        idle();
        answer(DialogInterface.BUTTON_NEUTRAL); // don't show again
        assertTrue(activity.isFinishing());

        // A new editor instance: the "don't show again" choice carries over to it.
        DocumentEditorActivity again = start(newDocument("draft2", 0)).get();
        // Clears the earlier dialogs, so one shown here would be the latest.
        ShadowDialog.reset();
        again.onBackPressed();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(again.isFinishing());
    }

    @Test
    public void discardReturnsToTheList() {
        DocumentEditorActivity activity = start(newDocument("scrap", 0)).get();
        menu(activity, R.id.action_discard);
        yes();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tutorialAndGdprItemsStartTheirScreens() {
        DocumentEditorActivity activity = start(newDocument("help", 0)).get();
        menu(activity, R.id.action_tutorial);
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // From the editor, the tutorial opens at item 2.
        assertEquals(2, tutorial.getIntExtra("itemNumber", 0));

        menu(activity, R.id.action_gdpr_compliance);
        Intent consent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsentMainActivity.class.getName(), consent.getComponent().getClassName());
        // The resetConsent extra is what makes the running consent gate start over.
        assertTrue(consent.getBooleanExtra("resetConsent", false));
    }
}
