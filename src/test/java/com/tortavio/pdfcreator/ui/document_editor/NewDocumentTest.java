package com.tortavio.pdfcreator.ui.document_editor;

import static com.tortavio.pdfcreator.ui.document_editor.EditorTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;

import com.tortavio.pdfcreator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewDocumentTest {

    @Test
    public void newFileOpensOneBlankTextPageWithTheToolbar() {
        // Type 0 opens a single editable text page.
        DocumentEditorActivity activity = start(newDocument("letter", 0)).get();

        assertEquals(1, flipper(activity).getChildCount());
        assertEquals("", page(activity, 0).getEditText().getText().toString());
        // The fileName extra becomes the model's file name.
        assertEquals("letter", model(activity).fileName);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
    }
}
