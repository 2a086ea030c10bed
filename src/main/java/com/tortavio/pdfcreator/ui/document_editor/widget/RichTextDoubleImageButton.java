/*
 * Rich-text button that carries a second image whose tint shows the currently chosen colour. That
 * same colour is used to build background- or foreground-colour spans.
 */
package com.tortavio.pdfcreator.ui.document_editor.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RichTextDoubleImageButton extends RichTextButton {
    private int secondImageColor;
    private ImageView secondImageView;

    @Override
    public CharacterStyle getCharacterStyle() {
        switch (styleType) {
            case STYLE_BG_COLOR:
                return new BackgroundColorSpan(secondImageColor);
            case STYLE_FONT_COLOR:
                return new ForegroundColorSpan(secondImageColor);
            // Font size is not handled here and falls through to the base class, which throws for
            // it.
            case STYLE_FONT_SIZE:
            default:
                return super.getCharacterStyle();
        }
    }

    public RichTextDoubleImageButton(Context context) {
        super(context);
    }

    public RichTextDoubleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * setSecondImageView must be called first, because the colour is applied to that view right
     * away as a MULTIPLY tint.
     */
    public void setSecondImageColor(int color) {
        this.secondImageColor= color;
        secondImageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public int getSecondImageColor() {
        return secondImageColor;
    }

    public ImageView getSecondImageView() {
        return secondImageView;
    }

    public void setSecondImageView(ImageView secondImageView) {
        this.secondImageView = secondImageView;
    }
}
