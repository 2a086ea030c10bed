package com.tortavio.pdfcreator.ui.document_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.test.core.app.ApplicationProvider;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.PdfViewModel;
import com.tortavio.pdfcreator.ui.document_editor.model.PageData;
import com.tortavio.pdfcreator.ui.document_editor.widget.TextEditPageWidget;
import com.tortavio.pdfcreator.ui.file_list.MainActivity;
import com.tortavio.pdfcreator.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Text and pictures shared into the app (ACTION_SEND) open a new document or land in the open one. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest {
    private static final String TEXT_TAG = "DocumentFromTextIntentDialogFragmentTag";
    private static final String IMAGE_TAG = "DocumentFromImageIntentDialogFragmentTag";
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void loadImagesAtOnce() {
        // AsyncTasks run inline, so shared pictures are loaded before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void sharedTextBecomesANewDocumentUnderAUniqueName() {
        // A document named "notes" already exists, so the shared text has to take "notes(1)".
        FileUtils.writeDocumentFile(context, "notes", "{}");
        DocumentEditorActivity activity = start(sendText("Shared words")).get();

        nameAndConfirm(dialog(activity, TEXT_TAG), "notes");

        assertEquals("notes(1)", model(activity).fileName);
        assertEquals("Shared words", page(activity, 0).getEditText().getText().toString());
    }

    @Test
    public void viewedTextFileBecomesANewDocument() throws IOException {
        File file = new File(context.getCacheDir(), "notes.txt");
        java.nio.file.Files.write(file.toPath(), "Viewed words".getBytes("UTF-8"));
        // A text file opened with ACTION_VIEW goes through the same name dialog as shared text.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        DocumentEditorActivity activity = start(view).get();

        nameAndConfirm(dialog(activity, TEXT_TAG), "viewed");

        assertEquals("Viewed words", page(activity, 0).getEditText().getText().toString());
    }

    @Test
    public void sharedPictureOfType0IsPutOnTheFirstPage() throws IOException {
        Uri picture = picture();
        DocumentEditorActivity activity = start(sendPicture(picture)).get();

        // The type spinner is left at 0, so the picture goes onto the page as an image.
        nameAndConfirm(dialog(activity, IMAGE_TAG), "photo");

        PageData pageData = model(activity).pagesDataList.get(0);
        assertEquals(1, pageData.imagesData.size());
        assertEquals(picture, pageData.imagesData.get(0).originalFileUri);
    }

    @Test
    public void sharedPictureOfType1BecomesThePageBackground() throws IOException {
        Uri picture = picture();
        DocumentEditorActivity activity = start(sendPicture(picture)).get();
        AlertDialog dialog = dialog(activity, IMAGE_TAG);
        ((Spinner) dialog.findViewById(R.id.typeSpinner)).setSelection(1);

        nameAndConfirm(dialog, "scan");

        PageData pageData = model(activity).pagesDataList.get(0);
        assertEquals(picture, pageData.originalBackgroundFileUri);
        assertTrue(pageData.imagesData.isEmpty());
        // The background picture is loaded into the page's background view.
        assertNotNull(((ImageView) page(activity, 0).findViewById(R.id.backgroundImage)).getDrawable());
    }

    @Test
    public void cancellingTheNameDialogFinishesAndShowsTheFileList() {
        DocumentEditorActivity activity = start(sendText("Shared words")).get();

        // Cancelling the name dialog finishes the editor and opens the file list.
        dialog(activity, TEXT_TAG).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void textSharedIntoAnOpenDocumentGoesOnANewPageWhenChosen() {
        ActivityController<DocumentEditorActivity> controller = start(openDocument("letter"));
        DocumentEditorActivity activity = controller.get();

        // The new intent reaches the open editor, which asks where the shared item should go.
        controller.newIntent(sendText("Postscript"));
        AlertDialog dialog = dialog(activity, ResourceFromIntentDialogFragment.FRAGMENT_TAG);
        ((RadioButton) dialog.findViewById(R.id.newPage)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, model(activity).pagesDataList.size());
        // The first page stays empty; the text goes only onto the new page.
        assertEquals("", page(activity, 0).getEditText().getText().toString());
        assertEquals("Postscript", page(activity, 1).getEditText().getText().toString());
    }

    @Test
    public void pictureSharedIntoAnOpenDocumentGoesOnTheCurrentPageWhenChosen() throws IOException {
        Uri picture = picture();
        ActivityController<DocumentEditorActivity> controller = start(openDocument("album"));
        DocumentEditorActivity activity = controller.get();

        controller.newIntent(sendPicture(picture));
        AlertDialog dialog = dialog(activity, ResourceFromIntentDialogFragment.FRAGMENT_TAG);
        ((RadioButton) dialog.findViewById(R.id.currentPage)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Choosing the current page adds no page.
        assertEquals(1, model(activity).pagesDataList.size());
        assertEquals(picture, model(activity).pagesDataList.get(0).imagesData.get(0).originalFileUri);
    }

    @Test
    public void pictureSharedIntoAPresentedImageDocumentIsInsertedNotThePageBackground() throws IOException {
        ActivityController<DocumentEditorActivity> controller =
                start(openDocument("scans").putExtra(DocumentEditorActivity.EXTRA_DOCUMENT_TYPE, 1));
        DocumentEditorActivity activity = controller.get();
        // A type-1 document starts by asking for a picture, and the result supplies one.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(EditorTestSupport.picture("page.png", 30, 40)));
        EditorTestSupport.menu(activity, R.id.action_finish_editing);
        // The preview is entered so that leaving it can be checked before the share.
        EditorTestSupport.yes(); // the one-time hint about the preview
        Uri picture = picture();

        // Leaving the preview reloads the page backgrounds before the shared picture goes in.
        controller.newIntent(sendPicture(picture));
        AlertDialog dialog = dialog(activity, ResourceFromIntentDialogFragment.FRAGMENT_TAG);
        ((RadioButton) dialog.findViewById(R.id.currentPage)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Even in a type-1 document, a shared picture goes in as an image and not as the
        // background.
        assertEquals(picture, model(activity).pagesDataList.get(0).imagesData.get(0).originalFileUri);
    }

    private static ActivityController<DocumentEditorActivity> start(Intent intent) {
        ActivityController<DocumentEditorActivity> controller =
                Robolectric.buildActivity(DocumentEditorActivity.class, intent).setup();
        // The looper runs so dialogs posted during start are showing.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Intent sendText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    private static Intent sendPicture(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        return intent;
    }

    private Intent openDocument(String fileName) {
        return new Intent(context, DocumentEditorActivity.class)
                .putExtra(DocumentEditorActivity.EXTRA_ACTION, DocumentEditorActivity.VALUE_ACTION_NEW_FILE)
                .putExtra(DocumentEditorActivity.EXTRA_FILE_NAME, fileName)
                .putExtra(DocumentEditorActivity.EXTRA_DOCUMENT_TYPE, 0);
    }

    /** A real PNG file shared by a file Uri; the editor opens it through the ContentResolver. */
    private Uri picture() throws IOException {
        File file = new File(context.getCacheDir(), "shared.png");
        // A real 40x30 RGB PNG, so decoding it succeeds.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    private static AlertDialog dialog(DocumentEditorActivity activity, String tag) {
        // The looper runs first so pending fragment transactions are committed and the tag can be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void nameAndConfirm(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.fileNameEditText)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PdfViewModel model(DocumentEditorActivity activity) {
        // The provider returns the activity's own ViewModel instance, the one the editor writes
        // to.
        return new ViewModelProvider(activity).get(PdfViewModel.class);
    }

    private static TextEditPageWidget page(DocumentEditorActivity activity, int index) {
        // Pages are the ViewFlipper's children, in page order.
        return (TextEditPageWidget) ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getChildAt(index);
    }
}
