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
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavio.pdfcreator.ConsentMainActivity;
import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.tutorial.TutorialActivity;
import com.tortavio.pdfcreator.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Documents tab, the PDF tab, the options menu and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class FileListsTest {
    private static RecyclerView list(MainActivity activity, Class<? extends androidx.fragment.app.Fragment> tab) throws Exception {
        RecyclerView list = fragment(activity, tab).getView().findViewById(R.id.filesListRecyclerView);
        // Loaders fill the adapter asynchronously, so this waits for at least one item.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /**
     * Holders exist only for laid-out rows. The tall w400dp-h2000dp screen keeps every row on
     * screen, so this is not null.
     */
    private static View row(RecyclerView list, int position) {
        idle(0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void yes() {
        idle(0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static File pdf(String name) throws Exception {
        File file = new File(FileUtils.getPdfFolderPath(context()), name);
        // The file is empty, which is enough for it to be listed.
        file.createNewFile();
        return file;
    }

    private static View rowNamed(RecyclerView list, String wanted) {
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            TextView name = row(list, position).findViewById(R.id.fileNameTextView);
            // The ad row has no name view, hence the null check.
            if (name != null && name.getText().toString().equals(wanted))
                return row(list, position);
        }
        // Null when no row carries that name.
        return null;
    }

    @Test
    public void documentsTabListsOpensAndDeletes() throws Exception {
        seenNotices(6);
        // true writes a finished document; false (Draft below) writes one still being saved.
        for (int i = 1; i <= 9; i++)
            MainTestSupport.writeDocument("Doc" + i, true);
        MainActivity activity = start(launch());
        RecyclerView list = list(activity, DocumentsListFragment.class);

        // all nine documents, none hidden behind the ad row at position 8
        for (int i = 1; i <= 9; i++)
            assertNotNull("Doc" + i, rowNamed(list, "Doc" + i));

        rowNamed(list, "Doc3").findViewById(R.id.cardView).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals("restoreFile", editor.getStringExtra("action"));
        assertEquals("Doc3", editor.getStringExtra("fileName"));
        assertTrue(editor.getBooleanExtra("npa", false));
        assertTrue(editor.getBooleanExtra("gdpr", false));

        // a document the editor is still saving shows its progress bar and can't be opened yet
        MainTestSupport.writeDocument("Draft", false);
        // 9 documents plus the ad row make 10 items; the draft makes 11.
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        View draft = rowNamed(list, "Draft");
        assertEquals(View.VISIBLE, draft.findViewById(R.id.progressBar).getVisibility());
        draft.findViewById(R.id.cardView).performClick();
        // Tapping a draft starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The long press selects only Doc1. The delete item is sent straight to the fragment, and
        // Doc2 must survive.
        rowNamed(list, "Doc1").findViewById(R.id.cardView).performLongClick();
        fragment(activity, DocumentsListFragment.class).onActionItemClicked(null, new RoboMenuItem(R.id.action_delete_all));
        yes();
        File document = new File(FileUtils.getDocumentsFolder(context()), "Doc1.pcd");
        // Deletion finishes in the background, so this waits for the file to go.
        waitFor(() -> !document.exists());
        assertFalse(document.exists());
        assertTrue(new File(FileUtils.getDocumentsFolder(context()), "Doc2.pcd").exists());
    }

    private static <T> T fragment(MainActivity activity, Class<T> type) {
        for (Object fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        throw new AssertionError(type.getSimpleName());
    }

    /** Taps the file's row and picks a context menu item: 0 Open, 1 Share, 2 Print, 3 Delete, 4 Rename. */
    private static AlertDialog tapAndPick(RecyclerView list, String name, int item) {
        rowNamed(list, name).findViewById(R.id.cardView).performClick();
        idle(0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(item);
        idle(0);
        return menu;
    }

    @Test
    public void pdfTabContextMenuOpensSharesPrintsRenamesAndDeletes() throws Exception {
        seenNotices(6);
        File report = pdf("Report.pdf");
        pdf("Other.pdf");
        MainActivity activity = start(launch());
        RecyclerView list = list(activity, PdfFileListFragment.class);

        AlertDialog menu = tapAndPick(list, "Report", 0);
        // Five entries, with Rename last at index 4.
        assertEquals(5, menu.getListView().getAdapter().getCount());
        assertEquals(activity.getString(R.string.menu_item_rename), menu.getListView().getAdapter().getItem(4).toString());
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The file is handed out through the app's FileProvider content Uri, not a file Uri.
        assertEquals("com.tortavio.pdfcreator.provider", open.getData().getAuthority());

        tapAndPick(list, "Report", 1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share carries the same Uri that Open used.
        assertEquals(open.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // With checkActivities on, starting an intent that nothing resolves fails, so Open shows
        // no_pdf_app instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        tapAndPick(list, "Report", 0);
        assertEquals(activity.getString(R.string.no_pdf_app), ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).checkActivities(false);

        tapAndPick(list, "Report", 2);
        // PrintManager took the file: no print_error toast
        assertEquals(activity.getString(R.string.no_pdf_app), ShadowToast.getTextOfLatestToast());

        tapAndPick(list, "Report", 4);
        androidx.appcompat.app.AlertDialog rename = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming an empty name only shows a toast; nothing is renamed.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(activity.getString(R.string.empty_file_name), ShadowToast.getTextOfLatestToast());
        tapAndPick(list, "Report", 4);
        rename = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.nameText)).setText("Renamed");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        File renamed = new File(report.getParent(), "Renamed.pdf");
        assertTrue(renamed.exists());

        // Rows show the name without ".pdf".
        tapAndPick(list, "Renamed", 3);
        yes();
        assertFalse(renamed.exists());
    }

    @Test
    public void pdfTabLongPressDeletesTheChosenFiles() throws Exception {
        seenNotices(6);
        File a = pdf("A.pdf");
        File b = pdf("B.pdf");
        MainActivity activity = start(launch());
        RecyclerView list = list(activity, PdfFileListFragment.class);
        // The first long press starts selection and the second adds B, so both get deleted.
        row(list, 0).findViewById(R.id.cardView).performLongClick();
        row(list, 1).findViewById(R.id.cardView).performLongClick();
        fragment(activity, PdfFileListFragment.class).onActionItemClicked(null, new RoboMenuItem(R.id.action_delete_all));
        yes();
        assertFalse(a.exists() || b.exists());
    }

    private static Intent menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void optionsMenuItemsDoWhatTheirHandlersSay() {
        seenNotices(6);
        MainActivity activity = start(launch());
        menu(activity, R.id.action_pdf_manager);
        // PDF manager asks first; only the yes opens the store page.
        yes();
        assertEquals(Uri.parse("market://details?id=com.tortavio.pdf_manager"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("vnd.youtube", menu(activity, R.id.action_video).getScheme());
        assertEquals(TutorialActivity.class.getName(), menu(activity, R.id.action_tutorial).getComponent().getClassName());
        Intent share = menu(activity, R.id.action_share_app);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.tortavio.pdfcreator"));
        assertEquals(Uri.parse("market://details?id=com.tortavio.pdfcreator"), menu(activity, R.id.action_rate).getData());
        Intent contact = menu(activity, R.id.action_contact);
        // Contact starts a chooser wrapping the SENDTO intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) contact.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(PrivacyPolicyActivity.class.getName(), menu(activity, R.id.action_privacy_policy).getComponent().getClassName());
        Intent consent = menu(activity, R.id.action_gdpr_compliance);
        assertEquals(ConsentMainActivity.class.getName(), consent.getComponent().getClassName());
        assertTrue(consent.getBooleanExtra("resetConsent", false));

        // Other apps opens a dialog fragment, not an activity.
        assertNull(menu(activity, R.id.action_other_apps));
        DialogFragment otherApps = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("OtherAppsDialogFragment");
        otherApps.getDialog().findViewById(R.id.pdfReader).performClick();
        assertEquals(Uri.parse("market://details?id=com.tortavio.pdfreader"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void pdfManagerWithoutAStoreSaysSoOnBothTabs() {
        seenNotices(6);
        MainActivity activity = start(launch());
        // No store resolves, so each tab's yes shows no_play_store: 2 toasts in all.
        shadowOf(activity.getApplication()).checkActivities(true);
        fragment(activity, DocumentsListFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_pdf_manager));
        yes();
        fragment(activity, PdfFileListFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_pdf_manager));
        yes();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.no_play_store), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void folderChangesReachTheLoadersOnTheMainThread() throws Exception {
        MainTestSupport.writeDocument("Changed", true);
        File file = pdf("Changed.pdf");
        List<String> changes = new CopyOnWriteArrayList<>();
        // The overrides record whether each change arrived on the main looper; "pdf false" or
        // "document false" would mean a call off it.
        PdfFilesLoader pdfs = new PdfFilesLoader(context()) {
            @Override
            public void onContentChanged() { changes.add("pdf " + (Looper.myLooper() == Looper.getMainLooper())); }
        };
        DocumentsLoader documents = new DocumentsLoader(context()) {
            @Override
            public void onContentChanged() { changes.add("document " + (Looper.myLooper() == Looper.getMainLooper())); }
        };
        pdfs.startLoading();
        documents.startLoading();
        // Both files change only after loading has started, so the observers see them.
        Files.write(file.toPath(), new byte[] {1});
        MainTestSupport.writeDocument("Changed", true);
        waitFor(() -> changes.contains("pdf true") && changes.contains("document true"));
        // reset stops the loaders before the assertions.
        pdfs.reset();
        documents.reset();
        assertTrue(changes.toString(), changes.contains("pdf true") && changes.contains("document true"));
        assertFalse(changes.toString(), changes.contains("pdf false") || changes.contains("document false"));
    }

    @Test
    public void ratePromptAnswersRateNow() {
        // With 1 here instead of 6, the rate prompt is shown at launch.
        seenNotices(1);
        MainActivity activity = start(launch());
        DialogFragment rate = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(RateDialogFragment.FRAGMENT_TAG);
        ((AlertDialog) rate.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Uri.parse("market://details?id=com.tortavio.pdfcreator"), shadowOf(activity).getNextStartedActivity().getData());
        // rating stops the prompt for good
        assertFalse(com.tortavio.pdfcreator.utils.SharedPrefUtils.isRate(activity));
    }
}
