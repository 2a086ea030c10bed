package com.tortavio.pdfcreator.ui.document_editor;

import static com.tortavio.pdfcreator.ui.document_editor.EditorTestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.document_editor.widget.PresentTextPageWidget;
import com.tortavio.pdfcreator.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Native graphics mode lets the pages really be drawn, so a real PDF is written.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewAndPdfTest {

    @Test
    public void previewShowsNumberedPagesAndCreatePdfWritesOnePdfPagePerPage() throws Exception {
        runTasksAtOnce();
        DocumentEditorActivity activity = start(newDocument("report", 0)).get();
        type(page(activity, 0).getEditText(), "First");
        menu(activity, R.id.action_add_page);
        type(page(activity, 1).getEditText(), "Second");
        menu(activity, R.id.action_page_number);
        Dialog numbers = dialog(activity, "PageColorDialogFragment");
        ((Switch) numbers.findViewById(R.id.enabledSwitch)).setChecked(true);
        click(numbers.findViewById(R.id.okButton).getRootView(), R.id.okButton);

        menu(activity, R.id.action_finish_editing);
        yes(); // the one-time hint about the preview
        PresentTextPageWidget second = (PresentTextPageWidget) flipper(activity).getChildAt(1);
        assertEquals("Second", second.getEditText().getText().toString());
        TextView number = second.findViewById(R.id.pageNumberEditText);
        assertEquals(View.VISIBLE, number.getVisibility());
        // The second page shows its number, 2, once page numbers are enabled.
        assertTrue(number.getText().toString().contains("2"));

        click(activity.getWindow().getDecorView(), R.id.resumeEditingButton);
        assertEquals("First", page(activity, 0).getEditText().getText().toString());
        assertEquals(2, flipper(activity).getChildCount());

        menu(activity, R.id.action_finish_editing);
        click(activity.getWindow().getDecorView(), R.id.createPdfButton);
        // The looper is advanced 600 ms so the PDF is written and the activity finishes before the
        // file is read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

        File pdf = new File(FileUtils.getPdfFolderPath(activity), "report.pdf");
        assertEquals(2, pdfPages(pdf));
        assertTrue(activity.isFinishing());

        // A second PDF of the same document does not overwrite the first.
        activity = start(restoreDocument("report", 0)).get();
        menu(activity, R.id.action_finish_editing);
        click(activity.getWindow().getDecorView(), R.id.createPdfButton);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // A name that is already taken gets "(1)" before the extension.
        assertEquals(2, pdfPages(new File(FileUtils.getPdfFolderPath(activity), "report(1).pdf")));
    }

    @Test
    public void takenPdfNameWithAnUnclosedBracketIsNumbered() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The first save writes "notes(draft.pdf"; the second finds the name taken.
        FileUtils.saveAsPdf(context, "notes(draft", 100, 100, new View(context));
        FileUtils.saveAsPdf(context, "notes(draft", 100, 100, new View(context));
        // An unclosed bracket is not read as a counter, so "(1)" is added after the whole name.
        assertEquals(1, pdfPages(new File(FileUtils.getPdfFolderPath(context), "notes(draft(1).pdf")));
    }

    /** Checks the file is a PDF and counts its page objects. */
    private static int pdfPages(File pdf) throws Exception {
        // ISO-8859-1 maps every byte to one character, so binary streams decode without errors and
        // the text can be searched.
        String content = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(content.startsWith("%PDF-"));
        assertTrue(content.trim().endsWith("%%EOF"));
        // The lookahead skips "/Type /Pages" (the page tree), so only page objects are counted.
        Matcher page = Pattern.compile("/Type\\s*/Page(?!s)").matcher(content);
        int pages = 0;
        while (page.find()) {
            pages++;
        }
        return pages;
    }
}
