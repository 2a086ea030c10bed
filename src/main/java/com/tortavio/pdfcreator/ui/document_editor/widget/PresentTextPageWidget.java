/*
 * Shows one page of a document in present mode: the inflated layout holds a spanned text field, a
 * background image and a page-number label that stays hidden until setPageNumber is called. The
 * constructor inflates and wires the views first and only then stores the scroll listener, and the
 * text field's scroll callback forwards to that stored listener. setPadding and setFont style the
 * text field, while setPageNumber builds the page-number label from PageNumberData, layering bold,
 * italic, underline and transparency spans onto its text one after another. The text can be read
 * back as plain text or as the underlying EditText.
 */
package com.tortavio.pdfcreator.ui.document_editor.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.document_editor.model.PageNumberData;

public class PresentTextPageWidget extends PageWidget {
    private RelativeLayout relativeLayout;
    private PresentEditText editText;
    private RelativeLayout pageNumberLayout;
    private TextView pageNumberEditText;

    public PresentTextPageWidget(Context context, int index, int type, Spanned textSpanned, EditTextScrollListener editTextScrollListener) {
        super(context, type);
        // The anonymous scroll callback made in init reads the editTextScrollListener field when a
        // scroll happens, not when the callback is made, so assigning the field after init still
        // reaches that callback.
        init(textSpanned);
        this.editTextScrollListener = editTextScrollListener;
    }

    private void init(Spanned textSpanned) {
        inflate(getContext(), R.layout.present_text_page_layout, this);
        relativeLayout = findViewById(R.id.linearLayout);
        pageNumberLayout = findViewById(R.id.pageNumberLayout);
        pageNumberEditText = findViewById(R.id.pageNumberEditText);
        backgroundImage = findViewById(R.id.backgroundImage);

        editText = relativeLayout.findViewById(R.id.editPageEditText);

        // A null text leaves the field with whatever text the layout gives it.
        if (null != textSpanned) {
            editText.setText(textSpanned);
        }

        editText.setScrollListener(new PresentEditText.ScrollListener() {
            @Override
            public void onScrolled(int scrollY) {
                editTextScrollListener.onScrolled(scrollY);
            }
        });

        // Hidden until setPageNumber decides visibility from PageNumberData.isEnabled().
        pageNumberEditText.setVisibility(GONE);
    }

    public void setPadding(int padding) {
        editText.setPadding(padding, padding, padding, padding);
        // The page-number area only gets horizontal padding, so its left and right edges line up
        // with the text body without the vertical padding.
        pageNumberLayout.setPadding(padding, 0, padding, 0);
    }

    public void setFont(Font font) {
        // DEFAULT uses the system typeface; any other font is loaded from the app assets by its
        // assetName, and a new Typeface is created on each call.
        if (font.equals(PageWidget.Font.DEFAULT)) {
            editText.setTypeface(Typeface.DEFAULT);
        } else {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), font.assetName);
            editText.setTypeface(tf);
        }
    }

    @Override
    public void onEndOfPage(boolean isEndOfPage) {
    }

    @Override
    public void onRichTextEnabled() {

    }

    @Override
    public void onRichTextDisabled() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    public void setPageNumber(PageNumberData pageNumberData, int pageNumber){
        // The label text comes from a string resource formatted with the page number, and this
        // call replaces any spans left from an earlier call.
        pageNumberEditText.setText(getContext().getString(R.string.page_number_value, pageNumber));
        pageNumberEditText.setVisibility(pageNumberData.isEnabled() ? VISIBLE : GONE);
        pageNumberEditText.setTextSize(pageNumberData.size);
        pageNumberEditText.setPadding(pageNumberData.margin, pageNumberData.margin, pageNumberData.margin, pageNumberData.margin);
        pageNumberEditText.setTextColor(pageNumberData.color);

        Font font = getFont(pageNumberData.font);
        if (font.equals(PageWidget.Font.DEFAULT)) {
            pageNumberEditText.setTypeface(Typeface.DEFAULT);
        } else {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), font.assetName);
            pageNumberEditText.setTypeface(tf);
        }

        // Only -1, 0 and 1 are mapped to start, centre and end; any other value leaves the label's
        // gravity unchanged.
        switch(pageNumberData.position){
            case -1:
                pageNumberEditText.setGravity(Gravity.START/*LEFT*/);
                break;
            case 0:
                pageNumberEditText.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case 1:
                pageNumberEditText.setGravity(Gravity.END/*RIGHT*/);
                break;
        }

        // Each style step copies the current text, including spans added by earlier steps, and
        // adds its span over the whole length, so bold, italic and underline can stack.
        if (pageNumberData.isBold()) {
            StyleSpan bss = new StyleSpan(Typeface.BOLD);
            SpannableStringBuilder str = new SpannableStringBuilder(pageNumberEditText.getText());
            str.setSpan(bss, 0, pageNumberEditText.getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            pageNumberEditText.setText(str);
        }
        if (pageNumberData.isItalic()) {
            StyleSpan bss = new StyleSpan(Typeface.ITALIC);
            SpannableStringBuilder str = new SpannableStringBuilder(pageNumberEditText.getText());
            str.setSpan(bss, 0, pageNumberEditText.getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            pageNumberEditText.setText(str);

        }
        if (pageNumberData.isUnderline()) {
            UnderlineSpan bss = new UnderlineSpan();
            SpannableStringBuilder str = new SpannableStringBuilder(pageNumberEditText.getText());
            str.setSpan(bss, 0, pageNumberEditText.getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            pageNumberEditText.setText(str);
        }


        // make the first character and the character following the number transparent
        {
            // Fully transparent colour (alpha 0), so the character still takes up space but cannot
            // be seen.
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.argb (0, 0, 0, 0));
            SpannableStringBuilder str = new SpannableStringBuilder(pageNumberEditText.getText());
            str.setSpan(fcs, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            pageNumberEditText.setText(str);
        }
        {
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.argb(0, 0, 0, 0));
            SpannableStringBuilder str = new SpannableStringBuilder(pageNumberEditText.getText());
            // The hidden index is the number's digit count plus one, for example page 12 gives
            // length 2 and hides index 3; this only lands right after the number if the formatted
            // text starts the number at index 1.
            str.setSpan(fcs, String.valueOf(pageNumber).length() + 1, String.valueOf(pageNumber).length() + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            pageNumberEditText.setText(str);
        }
    }

    /**
     * Matches by the enum's name field, not by the constant name, and falls back to the first Font
     * constant when nothing matches, including when fontName is null.
     */
    private Font getFont(String fontName){
        Font[] fonts = Font.values();
        for (Font font : fonts){
            if (font.name.equals(fontName)){
                return font;
            }
        }
        return Font.values()[0];
    }

    public String getText() {
        // Returns plain text only, so all spans are dropped.
        return editText.getText().toString();
    }

    @Override
    public EditText getEditText() {
        return editText;
    }

}
