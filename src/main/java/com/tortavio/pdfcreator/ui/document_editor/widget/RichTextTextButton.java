/*
 * Rich-text button that shows a font size as text and builds an absolute-size span from that size.
 * Its label colour follows the button's on/off state.
 */
package com.tortavio.pdfcreator.ui.document_editor.widget;

import android.content.Context;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tortavio.pdfcreator.R;

public class RichTextTextButton extends RichTextButton {
    private int fontSize;
    private TextView textView;

    public RichTextTextButton(Context context) {
        super(context);
    }

    public RichTextTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOn(boolean on) {
        // The base state is updated first so that isOn() below reads the new value; recolouring is
        // skipped until a text view has been attached.
        super.setOn(on);
        if (textView == null) {
            return;
        }

        int textColor = isOn() ?
                R.color.material_color_accent :
                R.color.button_off;

        textView.setTextColor(getContext().getColor(textColor));
    }

    @Override
    public CharacterStyle getCharacterStyle() {
        switch (styleType) {
            case STYLE_FONT_SIZE:
                // AbsoluteSizeSpan(int) treats the value as pixels, so fontSize is used as a pixel
                // size.
                return new AbsoluteSizeSpan(fontSize);
            case STYLE_BG_COLOR:
            case STYLE_FONT_COLOR:
            default:
                return super.getCharacterStyle();
        }
    }

    /**
     * Requires setTextView to have been called first, since the label is updated right away.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        textView.setText(String.valueOf(fontSize));
    }

    public int getFontSize() {
        return fontSize;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }
}
