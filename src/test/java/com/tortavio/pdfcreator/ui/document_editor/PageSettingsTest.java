package com.tortavio.pdfcreator.ui.document_editor;

import static com.tortavio.pdfcreator.ui.document_editor.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavio.ocr_lib.OcrCaptureActivity;
import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.document_editor.alignment.AlignmentDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.model.PageNumberData;
import com.tortavio.pdfcreator.ui.document_editor.padding.PaddingSizeDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.page_color.PageColorDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.page_number.SdkForPageNumberDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.scan_picture.ScannerActivity;
import com.tortavio.pdfcreator.ui.document_editor.scan_picture.SdkForScanPictureDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.scan_text.SdkForScanDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.signature.SdkForSignatureDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.signature.SignatureDialogFragment;
import com.tortavio.pdfcreator.ui.document_editor.widget.PageWidget;
import com.tortavio.pdfcreator.ui.document_editor.widget.TextEditPageWidget;
import com.tortavio.pdfcreator.utils.CustomTypefaceSpan;
import com.tortavio.pdfcreator.utils.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Robolectric tests for the per-page settings: padding, alignment, font, page numbers, page colour
 * and end of page, including after the activity is recreated.
 */
@RunWith(RobolectricTestRunner.class)
public class PageSettingsTest {

    @Test
    public void paddingAlignmentAndFontFromTheMoreBar() {
        DocumentEditorActivity activity = start(newDocument("layout", 0)).get();
        menu(activity, R.id.action_add_page);
        EditText text = page(activity, 1).getEditText();

        menu(activity, R.id.action_more);
        // The padding, alignment and font items sit in the more bar, so the menu item is pressed
        // first to open it.
        actionItem(activity, "actionMode", R.id.action_padding);
        Dialog padding = dialog(activity, "PaddingSizeDialogFragmentTag");
        ((EditText) padding.findViewById(R.id.editPageEditText)).setText("40");
        // The click goes through the dialog's root view, so the button is looked up in the
        // dialog's own window.
        click(padding.findViewById(R.id.selectButton).getRootView(), R.id.selectButton);
        assertFalse(padding.isShowing());
        // Padding picked while the second page is shown also lands on the first page, so the value
        // covers every page.
        assertEquals(40, page(activity, 0).getEditText().getPaddingLeft());
        assertEquals(40, text.getPaddingTop());

        actionItem(activity, "actionMode", R.id.action_alignment);
        Dialog alignment = dialog(activity, "AlignmentDialogFragment");
        click(alignment.findViewById(R.id.centerButton).getRootView(), R.id.centerButton);
        click(alignment.findViewById(R.id.selectButton).getRootView(), R.id.selectButton);
        // Alignment, unlike padding, is per page: the centre button stores gravity 1 on the shown
        // page only, and the first page keeps 0.
        assertEquals(1, model(activity).pagesDataList.get(1).gravity);
        // The mask drops the vertical bits that the EditText gravity also carries.
        assertEquals(Gravity.CENTER_HORIZONTAL, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(0, model(activity).pagesDataList.get(0).gravity);

        actionItem(activity, "actionMode", R.id.action_font);
        Dialog fonts = dialog(activity, "FontDialogFragmentTag");
        RecyclerView list = fonts.findViewById(R.id.recyclerView);
        // The click goes to the row's "selected" view, not the row itself; list position 2 must
        // match Font.values()[2].
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.selected).performClick();
        click(fonts.findViewById(R.id.selectButton).getRootView(), R.id.selectButton);
        type(text, "ab");
        CustomTypefaceSpan[] spans = text.getText().getSpans(0, 2, CustomTypefaceSpan.class);
        // Several font spans can cover the typed text, so the last one returned is the one
        // checked.
        assertEquals(PageWidget.Font.values()[2], spans[spans.length - 1].font);
    }

    @Test
    public void pageNumbersAndPageColourAreSetInTheirDialogs() {
        DocumentEditorActivity activity = start(newDocument("numbered", 0)).get();

        menu(activity, R.id.action_page_number);
        // The page-number dialog is found under the same tag as the page-colour dialog.
        Dialog numbers = dialog(activity, "PageColorDialogFragment");
        ((Switch) numbers.findViewById(R.id.enabledSwitch)).setChecked(true);
        ((EditText) numbers.findViewById(R.id.sizeEditText)).setText("30");
        ((EditText) numbers.findViewById(R.id.marginEditText)).setText("12");
        ((CheckBox) numbers.findViewById(R.id.boldCheckBox)).setChecked(true);
        ((Spinner) numbers.findViewById(R.id.positionSpinner)).setSelection(2);
        ((Spinner) numbers.findViewById(R.id.fontSpinner)).setSelection(9);
        // Spinner selections reach their listeners through posted work, so the looper runs before
        // OK reads them.
        idle();
        click(numbers.findViewById(R.id.okButton).getRootView(), R.id.okButton);
        PageNumberData data = model(activity).pageNumberData;
        assertEquals(1, data.enabled);
        assertEquals(30, data.size);
        assertEquals(12, data.margin);
        // With only bold checked, the stored style is 4.
        assertEquals(4, data.style);
        // Spinner position 2 is stored as position 1, so the stored value is not the spinner
        // index.
        assertEquals(1, data.position);
        // Font spinner entry 9 is stored as the name of COMIC.
        assertEquals(PageWidget.Font.COMIC.name, data.font);

        menu(activity, R.id.action_page_color);
        Dialog colour = dialog(activity, "PageColorDialogFragment");
        click(colour.findViewById(R.id.colorView).getRootView(), R.id.colorView);
        AlertDialog picker = (AlertDialog) dialog(activity, "ColorPickerDialog");
        // The neutral button switches the picker to its custom view, where the hex field lives.
        picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        EditText hex = picker.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex);
        // The hex field only feeds the picked colour while it has focus, so focus comes before the
        // text.
        hex.requestFocus();
        hex.setText("FFEEDD");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(colour.findViewById(R.id.okButton).getRootView(), R.id.okButton);
        // Six hex digits get full alpha: "FFEEDD" is stored as 0xFFFFEEDD.
        assertEquals(0xFFFFEEDD, model(activity).pagesDataList.get(0).backgroundColor);
        // The page background is drawn by the view two levels above the EditText, not by the
        // EditText.
        View pageBackground = (View) page(activity, 0).getEditText().getParent().getParent();
        assertEquals(0xFFFFEEDD, ((ColorDrawable) pageBackground.getBackground()).getColor());
    }

    @Test
    public void endOfPageMovesTheOverflowToTheNextPageWithoutLosingText() {
        DocumentEditorActivity activity = start(newDocument("long", 0)).get();
        menu(activity, R.id.action_end_of_page);
        // A padding of 100 shrinks the writable area, so fewer lines are needed before the page
        // overflows.
        fragment(activity).onPaddingSizeSelected(100);
        TextEditPageWidget page = page(activity, 0);
        EditText text = page.getEditText();
        View moveText = page.findViewById(R.id.moveTextButton);
        // Lines are typed until the page reports text past its end.
        text.append("line 0");
        // At most 99 more lines are typed; the loop stops as soon as the move-text button appears.
        for (int line = 1; moveText.getVisibility() != View.VISIBLE && line < 100; line++) {
            text.append("\nline " + line);
            text.setSelection(text.length());
            // The overflow check runs as delayed work, so the looper is advanced after each line.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The text is captured before the move, so the split can be checked against it.
        String written = text.getText().toString();

        click(page, R.id.moveTextButton);

        assertEquals(2, flipper(activity).getChildCount());
        String moved = page(activity, 1).getEditText().getText().toString();
        assertFalse(moved.isEmpty());
        // The kept part plus the moved part must equal the text typed, with nothing lost or
        // doubled.
        assertEquals(written, page(activity, 0).getEditText().getText().toString() + moved);
    }

    @Test
    public void dialogsStillAnswerTheEditorAfterARecreation() {
        // The end-of-page question shows on the first start; a rotation recreates the activity.
        ActivityController<DocumentEditorActivity> controller =
                Robolectric.buildActivity(DocumentEditorActivity.class, newDocument("turned", 0)).setup();
        // The question is answered only after the recreation, so its answer must reach the new
        // activity.
        controller.recreate();
        tap(dialog(controller.get(), EndOfPageDialogFragment.FRAGMENT_TAG), R.id.disableButton);
        assertFalse(SharedPrefUtils.isEndOfPage(controller.get()));

        // Each dialog is built with the old activity's fragment; after recreatedWith it must still
        // report to the new one.
        Dialog padding = recreatedWith(controller, PaddingSizeDialogFragment.getInstance(0, fragment(controller.get())));
        ((EditText) padding.findViewById(R.id.editPageEditText)).setText("40");
        tap(padding, R.id.selectButton);
        assertEquals(40, page(controller.get(), 0).getEditText().getPaddingLeft());

        Dialog alignment = recreatedWith(controller, AlignmentDialogFragment.getInstance(0, fragment(controller.get())));
        tap(alignment, R.id.centerButton);
        tap(alignment, R.id.selectButton);
        assertEquals(1, model(controller.get()).pagesDataList.get(0).gravity);

        tap(recreatedWith(controller, PageColorDialogFragment.getInstance(0xFF123456, fragment(controller.get()))), R.id.okButton);
        assertEquals(0xFF123456, model(controller.get()).pagesDataList.get(0).backgroundColor);

        // Each install prompt opens what it offers.
        tap(recreatedWith(controller, SdkForPageNumberDialogFragment.getInstance(fragment(controller.get()), false, false)), R.id.installButton);
        Dialog numbers = dialog(controller.get(), "PageColorDialogFragment");
        ((Switch) numbers.findViewById(R.id.enabledSwitch)).setChecked(true);
        // The checked switch must survive a recreation while the page-number dialog is open.
        controller.recreate();
        tap(dialog(controller.get(), "PageColorDialogFragment"), R.id.okButton);
        assertEquals(1, model(controller.get()).pageNumberData.enabled);

        tap(recreatedWith(controller, SdkForSignatureDialogFragment.getInstance(fragment(controller.get()), false, false)), R.id.installButton);
        assertTrue(dialog(controller.get(), SignatureDialogFragment.FRAGMENT_TAG).isShowing());
        tap(recreatedWith(controller, SdkForScanDialogFragment.getInstance(fragment(controller.get()), false, false)), R.id.installButton);
        // The scan-text prompt starts the OCR capture activity rather than showing a dialog.
        assertEquals(OcrCaptureActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        tap(recreatedWith(controller, SdkForScanPictureDialogFragment.getInstance(fragment(controller.get()), false, false)), R.id.installButton);
        assertEquals(ScannerActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Shows the dialog over the editor, then recreates the activity; returns the recreated dialog. */
    private static Dialog recreatedWith(ActivityController<DocumentEditorActivity> controller, DialogFragment fragment) {
        // The looper runs after show so the fragment transaction is committed before the
        // recreation; otherwise the dialog would not be restored.
        fragment.show(controller.get().getSupportFragmentManager(), "shown");
        idle();
        controller.recreate();
        return dialog(controller.get(), "shown");
    }

    private static void tap(Dialog dialog, int id) {
        // Looking from the decor view finds buttons anywhere in the dialog's window.
        click(dialog.getWindow().getDecorView(), id);
    }
}
