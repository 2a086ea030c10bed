package com.tortavio.pdfcreator.ui.document_editor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.test.core.app.ApplicationProvider;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.PdfViewModel;
import com.tortavio.pdfcreator.ui.document_editor.widget.TextEditPageWidget;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Starts the editor as MainActivity does and drives it through its own menus and dialogs. */
final class EditorTestSupport {
    static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    private EditorTestSupport() {
    }

    /** Image loads and the document read run at once, as the device would finish them. */
    static void runTasksAtOnce() {
        // Must run before the activity starts. AsyncTask work then runs synchronously on the
        // calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Opens an empty document under this name. The same extras are set as when MainActivity starts
     * the editor.
     */
    static Intent newDocument(String name, int type) {
        return new Intent(context(), DocumentEditorActivity.class)
                .putExtra("action", "newFile").putExtra("fileName", name)
                .putExtra("documentType", type).putExtra("npa", false).putExtra("gdpr", false);
    }

    /**
     * Reopens the saved document of this name instead of creating it.
     */
    static Intent restoreDocument(String name, int type) {
        return new Intent(context(), DocumentEditorActivity.class)
                .putExtra("action", "restoreFile").putExtra("fileName", name).putExtra("documentType", type)
                .putExtra("npa", false).putExtra("gdpr", false);
    }

    /** Starts the editor and answers the one-time end-of-page question with "disable". */
    static ActivityController<DocumentEditorActivity> start(Intent intent) {
        ActivityController<DocumentEditorActivity> controller =
                Robolectric.buildActivity(DocumentEditorActivity.class, intent).setup();
        idle();
        // Null when the question isn't shown, e.g. once an earlier start has disabled it.
        DialogFragment endOfPage = (DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(EndOfPageDialogFragment.FRAGMENT_TAG);
        if (endOfPage != null) {
            endOfPage.getDialog().findViewById(R.id.disableButton).performClick();
            idle();
        }
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void menu(DocumentEditorActivity activity, int itemId) {
        // Rebuilds the menu first, so visibility matches the current state and no stale item is
        // clicked.
        activity.invalidateOptionsMenu();
        idle();
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** Clicks an item of the contextual bar the editor has open ("more" or the image bar). */
    static void actionItem(DocumentEditorActivity activity, String field, int itemId) {
        // field names a private ActionMode field of the fragment. If that bar is not open, this is
        // null and the next line throws.
        ActionMode mode = ReflectionHelpers.getField(fragment(activity), field);
        Menu menu = mode.getMenu();
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    static DocumentEditorFragment fragment(DocumentEditorActivity activity) {
        return (DocumentEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static PdfViewModel model(DocumentEditorActivity activity) {
        // Scoped to the activity, so this is the same instance the editor uses.
        return new ViewModelProvider(activity).get(PdfViewModel.class);
    }

    static ViewFlipper flipper(DocumentEditorActivity activity) {
        return activity.findViewById(R.id.viewFlipper);
    }

    static TextEditPageWidget page(DocumentEditorActivity activity, int index) {
        // Flipper children are the pages in document order.
        return (TextEditPageWidget) flipper(activity).getChildAt(index);
    }

    /** The dialog of a DialogFragment shown under this tag. */
    static android.app.Dialog dialog(DocumentEditorActivity activity, String tag) {
        // Idles first so a pending transaction has added the fragment; otherwise the lookup gives
        // null.
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Answers the latest AlertDialog (a confirmation) with the given button. */
    static void answer(int button) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // AppCompat and framework AlertDialog share no type, so each is cast on its own. Any other
        // dialog throws.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        idle();
    }

    static void yes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Types one character at a time at the caret, as the keyboard does. */
    static void type(android.widget.EditText edit, String text) {
        for (char c : text.toCharArray()) {
            // The selection start is -1 when there is no caret, so it is clamped to 0. Inserting
            // one character at a time fires text watchers once per character.
            edit.getText().insert(Math.max(0, edit.getSelectionStart()), String.valueOf(c));
        }
        idle();
    }

    static void click(android.view.View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** The range one span of this kind covers in the text, e.g. "0-4"; "" when there is none. */
    static String range(android.text.Spanned text, Class<?> kind) {
        StringBuilder ranges = new StringBuilder();
        for (Object span : text.getSpans(0, text.length(), kind)) {
            // Several spans are joined with commas, e.g. "0-4,6-9".
            ranges.append(ranges.length() == 0 ? "" : ",").append(text.getSpanStart(span)).append('-').append(text.getSpanEnd(span));
        }
        return ranges.toString();
    }

    interface Check {
        boolean test(org.json.JSONObject json) throws Exception;
    }

    /** The document as saved, once the writer thread has written what the check wants. */
    static org.json.JSONObject saved(String name, Check ready) throws Exception {
        // The document is saved as files/document_files/NAME.pcd.
        File file = new File(new File(context().getFilesDir(), "document_files"), name + ".pcd");
        // Up to 100 tries, 50 ms apart, so about 5 s. A missing or half-written file fails to
        // parse and counts as not ready.
        for (int i = 0; i < 100; i++) {
            try {
                org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
                if (ready.test(json)) {
                    return json;
                }
            } catch (Exception notYet) {
                // not written yet
            }
            Thread.sleep(50);
        }
        throw new AssertionError("document " + name + " not saved as expected: "
                + (file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8") : "no file"));
    }

    static boolean menuShows(DocumentEditorActivity activity, int itemId) {
        activity.invalidateOptionsMenu();
        idle();
        // Reads the toolbar's own menu after the rebuild. An item that is not in the menu gives
        // null and throws.
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId).isVisible();
    }

    /** A real PNG file, handed over as a gallery would. */
    static Uri picture(String name, int width, int height) throws IOException {
        File file = new File(context().getCacheDir(), name);
        // An all-black image, written with desktop ImageIO, which is available because the tests
        // run on the JVM.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }
}
