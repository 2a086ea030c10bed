package com.tortavio.pdfcreator.ui.document_editor;

import static com.tortavio.pdfcreator.ui.document_editor.EditorTestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.widget.ListPopupWindow;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.document_editor.widget.TextEditPageWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Rich text toolbar tests; each test starts with the toolbar shown on the first page.
 */
@RunWith(RobolectricTestRunner.class)
public class RichTextTest {
    private ActivityController<DocumentEditorActivity> controller;
    private DocumentEditorActivity activity;
    private TextEditPageWidget page;
    private EditText edit;

    @Before
    public void openWithRichText() {
        controller = start(newDocument("styled", 0));
        activity = controller.get();
        page = page(activity, 0);
        // The first press of the menu item leaves the toolbar hidden.
        menu(activity, R.id.action_rich_text);
        assertEquals(View.GONE, page.findViewById(R.id.richTextLayout).getVisibility());
        menu(activity, R.id.action_rich_text);
        yes();
        // The toolbar shows only after the second press is confirmed.
        assertEquals(View.VISIBLE, page.findViewById(R.id.richTextLayout).getVisibility());
        edit = page.getEditText();
    }

    @Test
    public void toolbarStylesTheTextTypedNextAndTheSelection() {
        // Each style button toggles a style for the next typed text; a second press turns it off.
        click(page, R.id.boldButton);
        type(edit, "Bold");
        click(page, R.id.boldButton);
        click(page, R.id.italicButton);
        type(edit, "It");
        click(page, R.id.italicButton);
        type(edit, " plain");
        // Characters 7 to 12 are "plain".
        edit.setSelection(7, 12);
        click(page, R.id.underlinedButton);
        edit.setSelection(7, 12);
        click(page, R.id.strikeThroughButtonButton);

        Editable text = edit.getText();
        assertEquals("BoldIt plain", text.toString());
        // "BoldIt" carries one style span per character, and " plain" carries none; span 5 is the
        // italic "t".
        assertEquals("0-1,1-2,2-3,3-4,4-5,5-6", range(text, StyleSpan.class));
        assertEquals(Typeface.ITALIC, text.getSpans(0, 12, StyleSpan.class)[5].getStyle());
        assertEquals("7-12", range(text, UnderlineSpan.class));
        assertEquals("7-12", range(text, StrikethroughSpan.class));
    }

    @Test
    public void presetAndCustomColoursAndSizesApplyToTheTextTypedNext() {
        // A preset text colour from the long-press list.
        page.findViewById(R.id.fontColorButton).performLongClick();
        // Preset row 1 is the blue text colour.
        popup("fontColorListPopup").performItemClick(1);
        click(page, R.id.fontColorButton);
        type(edit, "b");
        click(page, R.id.fontColorButton);
        assertEquals(activity.getColor(R.color.rich_text_font_blue),
                edit.getText().getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());

        // A custom background colour through the colour picker (last row of the list).
        page.findViewById(R.id.bgColorButton).performLongClick();
        // The last row of the list opens the custom colour picker.
        lastRow("bgColorListPopup").findViewById(R.id.customSizeView).performClick();
        AlertDialog picker = (AlertDialog) dialog(activity, "ColorPickerDialog");
        picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        EditText hex = picker.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex);
        hex.requestFocus();
        hex.setText("123456");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(page, R.id.bgColorButton);
        type(edit, "g");
        click(page, R.id.bgColorButton);
        // "123456" gets full alpha, 0xFF123456, on the "g" at index 1.
        assertEquals(0xFF123456, edit.getText().getSpans(1, 2, BackgroundColorSpan.class)[0].getBackgroundColor());

        // A preset size, then a custom size from FontSizeDialogFragment.
        page.findViewById(R.id.fontSizeButton).performLongClick();
        popup("fontSizeListPopup").performItemClick(1);
        click(page, R.id.fontSizeButton);
        type(edit, "s");
        page.findViewById(R.id.fontSizeButton).performLongClick();
        lastRow("fontSizeListPopup").findViewById(R.id.customSizeView).performClick();
        android.app.Dialog sizeDialog = dialog(activity, "FontSizeDialogFragmentTag");
        ((EditText) sizeDialog.findViewById(R.id.editPageEditText)).setText("44");
        sizeDialog.findViewById(R.id.selectButton).performClick();
        type(edit, "S");
        // Preset size row 1 gives 50 on "s"; the custom size gives 44 on "S".
        assertEquals(50, edit.getText().getSpans(2, 3, AbsoluteSizeSpan.class)[0].getSize());
        assertEquals(44, edit.getText().getSpans(3, 4, AbsoluteSizeSpan.class)[0].getSize());

        // The size dialog still reaches the page after a rotation recreates the activity.
        page.findViewById(R.id.fontSizeButton).performLongClick();
        lastRow("fontSizeListPopup").findViewById(R.id.customSizeView).performClick();
        // The recreation happens while the size dialog is open.
        controller.recreate();
        sizeDialog = dialog(controller.get(), "FontSizeDialogFragmentTag");
        ((EditText) sizeDialog.findViewById(R.id.editPageEditText)).setText("30");
        sizeDialog.findViewById(R.id.selectButton).performClick();
        edit = page(controller.get(), 0).getEditText();
        // The caret goes after "bgsS", so "t" lands at 4 to 5.
        edit.setSelection(4);
        type(edit, "t");
        assertEquals(30, edit.getText().getSpans(4, 5, AbsoluteSizeSpan.class)[0].getSize());
    }

    @Test
    public void clearingTheFormatOfTheMiddleKeepsItOnBothSides() {
        type(edit, "ABCDEF");
        edit.setSelection(0, 6);
        // With a selection, the size button applies its current size to all six characters.
        click(page, R.id.fontSizeButton);
        edit.setSelection(0, 6);
        click(page, R.id.boldButton);

        edit.setSelection(2, 4);
        click(page, R.id.clearButton);

        // Clearing 2 to 4 splits each span into two pieces and leaves both sides styled.
        assertEquals("0-2,4-6", range(edit.getText(), AbsoluteSizeSpan.class));
        assertEquals("0-2,4-6", range(edit.getText(), StyleSpan.class));
    }

    @Test
    public void undoAndRedoStepThroughThePageHistory() {
        type(edit, "abc");
        type(edit, "d");

        // Each undo removes one character: "abcd" goes to "abc", then to "ab".
        click(page, R.id.undoButton);
        assertEquals("abc", edit.getText().toString());
        click(page, R.id.undoButton);
        assertEquals("ab", edit.getText().toString());
        click(page, R.id.redoButton);
        assertEquals("abc", edit.getText().toString());
        click(page, R.id.redoButton);
        assertEquals("abcd", edit.getText().toString());
        // Asked for a newer step at the newest one, the history stays there.
        assertEquals("abcd", fragment(activity).getHistory(0).getNext().toString());
    }

    private ListPopupWindow popup(String field) {
        idle();
        // The popups are private fields read by reflection; the looper runs first so the long
        // press has finished.
        return ReflectionHelpers.getField(page, field);
    }

    private View lastRow(String field) {
        ListView list = popup(field).getListView();
        // A null convertView makes the adapter build a fresh last row.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }
}
