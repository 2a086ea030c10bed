package com.tortavio.pdfcreator.ui.file_list;

import static com.tortavio.pdfcreator.ui.file_list.MainTestSupport.context;
import static com.tortavio.pdfcreator.ui.file_list.MainTestSupport.idle;
import static com.tortavio.pdfcreator.ui.file_list.MainTestSupport.launch;
import static com.tortavio.pdfcreator.ui.file_list.MainTestSupport.seenNotices;
import static com.tortavio.pdfcreator.ui.file_list.MainTestSupport.start;
import static com.tortavio.pdfcreator.ui.file_list.MainTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.document_editor.DocumentEditorActivity;
import com.tortavio.pdfcreator.ui.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first-run notice and tutorial offer, a new document and the shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static AlertDialog dialogOf(MainActivity activity, String tag) {
        idle(0);
        // The dialog comes from the fragment's tag, after pending transactions have run.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void firstRunShowsFileAccessNoticeThenOffersTheTutorial() {
        // No notices are marked as seen, so the first-run file-access notice is the first dialog.
        MainActivity activity = start(launch());
        androidx.appcompat.app.AlertDialog notice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getShownDialogs().get(0);
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Accepting stores fileAccessWarning in the activity's own preferences.
        assertTrue(activity.getPreferences(0).getBoolean("fileAccessWarning", false));

        dialogOf(activity, StartTutorialDialogFragment.FRAGMENT_TAG).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Accepting the tutorial turns the "tutorial" flag from its default true to false.
        assertFalse(activity.getPreferences(0).getBoolean("tutorial", true));
    }

    @Test
    public void fabAsksForANameAndOpensTheEditor() {
        seenNotices(6);
        // Activity.getPreferences names its file after the local class name, so this file is
        // "ui.file_list.MainActivity". The flag is set before launch, and the new-feature dialog
        // below appears.
        context().getSharedPreferences("ui.file_list.MainActivity", 0).edit().putBoolean("newFeatureAlignment", true).commit();
        MainActivity activity = start(launch());

        activity.findViewById(R.id.fabButton).performClick();
        // An empty name gives file_name_error and opens nothing.
        dialogOf(activity, FileNameDialogFragment.FRAGMENT_TAG).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(activity.getString(R.string.file_name_error), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.fabButton).performClick();
        AlertDialog nameDialog = dialogOf(activity, FileNameDialogFragment.FRAGMENT_TAG);
        ((EditText) nameDialog.findViewById(R.id.fileNameEditText)).setText("Letter");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // the one-time new-feature dialog comes first
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("newFile", editor.getStringExtra("action"));
        assertEquals("Letter", editor.getStringExtra("fileName"));
        assertTrue(editor.getBooleanExtra("npa", false));
    }

    private static void pickInvoiceType(MainActivity activity) {
        activity.findViewById(R.id.fabButton).performClick();
        AlertDialog nameDialog = dialogOf(activity, FileNameDialogFragment.FRAGMENT_TAG);
        ((Spinner) nameDialog.findViewById(R.id.typeSpinner)).setSelection(1);
        idle(0);
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void invoiceTypeOpensTheInvoiceAppsStorePageOrSaysThereIsNoStore() {
        seenNotices(6);
        MainActivity activity = start(launch());
        pickInvoiceType(activity);
        assertEquals(Uri.parse("market://details?id=com.tortavio.invoice"), shadowOf(activity).getNextStartedActivity().getData());

        // With no store resolvable, the same pick shows no_play_store instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        pickInvoiceType(activity);
        assertEquals(activity.getString(R.string.no_play_store), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newDocumentShortcutOpensTheNameDialog() throws Exception {
        seenNotices(6);
        // The action is read from shortcuts.xml, so the test follows the real shortcut. It takes
        // the first <intent> element's android:action.
        XmlResourceParser shortcuts = context().getResources().getXml(R.xml.shortcuts);
        String action = null;
        while (action == null && shortcuts.next() != XmlResourceParser.END_DOCUMENT)
            if ("intent".equals(shortcuts.getName()))
                action = shortcuts.getAttributeValue("http://schemas.android.com/apk/res/android", "action");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch().setAction(action)).setup();
        idle(200);
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag(FileNameDialogFragment.FRAGMENT_TAG));
        // after a rotation the restored dialog is the only one
        controller.recreate();
        idle(200);
        // After recreate only the restored name dialog may exist; a second copy would make this 2.
        long dialogs = controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof FileNameDialogFragment).count();
        assertEquals(1, dialogs);
    }

    @Test
    public void documentShortcutOpensTheDocumentOrSaysItIsGone() throws Exception {
        seenNotices(6);
        MainTestSupport.writeDocument("Report", true);
        Intent shortcut = new Intent(context(), MainActivity.class).setAction(MainActivity.INTENT_DOCUMENT);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(shortcut).setData(Uri.parse("com.tortavio.pdfcreator/Report"))).setup();
        MainActivity activity = controller.get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals("restoreFile", editor.getStringExtra("action"));
        assertEquals("Report", editor.getStringExtra("fileName"));
        // Back from the editor, the main screen stays.
        controller.pause().stop().restart().start().resume();
        idle(200);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // nor does a rotation open it again
        controller.recreate();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A name with no document behind it shows document_doesnt_exist.
        start(new Intent(shortcut).setData(Uri.parse("com.tortavio.pdfcreator/Gone")));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context().getString(R.string.document_doesnt_exist), ShadowToast.getTextOfLatestToast());
    }
}
