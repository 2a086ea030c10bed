package com.tortavio.pdfcreator.ui.document_editor;

import static com.tortavio.pdfcreator.ui.document_editor.EditorTestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.document_editor.model.PageNumberData;
import com.tortavio.pdfcreator.ui.document_editor.widget.PageWidget;
import com.tortavio.pdfcreator.ui.document_editor.widget.TextEditPageWidget;
import com.tortavio.pdfcreator.utils.CustomTypefaceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PageSettingsTest {

    @Test
    public void paddingAlignmentAndFontFromTheMoreBar() {
        DocumentEditorActivity activity = start(newDocument("layout", 0)).get();
        menu(activity, R.id.action_add_page);
        EditText text = page(activity, 1).getEditText();

        menu(activity, R.id.action_more);
        actionItem(activity, "actionMode", R.id.action_padding);
        Dialog padding = dialog(activity, "PaddingSizeDialogFragmentTag");
        ((EditText) padding.findViewById(R.id.editPageEditText)).setText("40");
        click(padding.findViewById(R.id.selectButton).getRootView(), R.id.selectButton);
        assertFalse(padding.isShowing());
        assertEquals(40, page(activity, 0).getEditText().getPaddingLeft());
        assertEquals(40, text.getPaddingTop());

        actionItem(activity, "actionMode", R.id.action_alignment);
        Dialog alignment = dialog(activity, "AlignmentDialogFragment");
        click(alignment.findViewById(R.id.centerButton).getRootView(), R.id.centerButton);
        click(alignment.findViewById(R.id.selectButton).getRootView(), R.id.selectButton);
        assertEquals(1, model(activity).pagesDataList.get(1).gravity);
        assertEquals(Gravity.CENTER_HORIZONTAL, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(0, model(activity).pagesDataList.get(0).gravity);

        actionItem(activity, "actionMode", R.id.action_font);
        Dialog fonts = dialog(activity, "FontDialogFragmentTag");
        RecyclerView list = fonts.findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.selected).performClick();
        click(fonts.findViewById(R.id.selectButton).getRootView(), R.id.selectButton);
        type(text, "ab");
        CustomTypefaceSpan[] spans = text.getText().getSpans(0, 2, CustomTypefaceSpan.class);
        assertEquals(PageWidget.Font.values()[2], spans[spans.length - 1].font);
    }

    @Test
    public void pageNumbersAndPageColourAreSetInTheirDialogs() {
        DocumentEditorActivity activity = start(newDocument("numbered", 0)).get();

        menu(activity, R.id.action_page_number);
        Dialog numbers = dialog(activity, "PageColorDialogFragment");
        ((Switch) numbers.findViewById(R.id.enabledSwitch)).setChecked(true);
        ((EditText) numbers.findViewById(R.id.sizeEditText)).setText("30");
        ((EditText) numbers.findViewById(R.id.marginEditText)).setText("12");
        ((CheckBox) numbers.findViewById(R.id.boldCheckBox)).setChecked(true);
        ((Spinner) numbers.findViewById(R.id.positionSpinner)).setSelection(2);
        ((Spinner) numbers.findViewById(R.id.fontSpinner)).setSelection(9);
        idle();
        click(numbers.findViewById(R.id.okButton).getRootView(), R.id.okButton);
        PageNumberData data = model(activity).pageNumberData;
        assertEquals(1, data.enabled);
        assertEquals(30, data.size);
        assertEquals(12, data.margin);
        assertEquals(4, data.style);
        assertEquals(1, data.position);
        assertEquals(PageWidget.Font.COMIC.name, data.font);

        menu(activity, R.id.action_page_color);
        Dialog colour = dialog(activity, "PageColorDialogFragment");
        click(colour.findViewById(R.id.colorView).getRootView(), R.id.colorView);
        AlertDialog picker = (AlertDialog) dialog(activity, "ColorPickerDialog");
        picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        EditText hex = picker.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex);
        hex.requestFocus();
        hex.setText("FFEEDD");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(colour.findViewById(R.id.okButton).getRootView(), R.id.okButton);
        assertEquals(0xFFFFEEDD, model(activity).pagesDataList.get(0).backgroundColor);
        View pageBackground = (View) page(activity, 0).getEditText().getParent().getParent();
        assertEquals(0xFFFFEEDD, ((ColorDrawable) pageBackground.getBackground()).getColor());
    }

    @Test
    public void endOfPageMovesTheOverflowToTheNextPageWithoutLosingText() {
        DocumentEditorActivity activity = start(newDocument("long", 0)).get();
        menu(activity, R.id.action_end_of_page);
        fragment(activity).onPaddingSizeSelected(100);
        TextEditPageWidget page = page(activity, 0);
        EditText text = page.getEditText();
        View moveText = page.findViewById(R.id.moveTextButton);
        // Lines are typed until the page reports text past its end.
        text.append("line 0");
        for (int line = 1; moveText.getVisibility() != View.VISIBLE && line < 100; line++) {
            text.append("\nline " + line);
            text.setSelection(text.length());
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        String written = text.getText().toString();

        click(page, R.id.moveTextButton);

        assertEquals(2, flipper(activity).getChildCount());
        String moved = page(activity, 1).getEditText().getText().toString();
        assertFalse(moved.isEmpty());
        assertEquals(written, page(activity, 0).getEditText().getText().toString() + moved);
    }
}
