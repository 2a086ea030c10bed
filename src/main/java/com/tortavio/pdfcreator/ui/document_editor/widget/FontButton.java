/*
 * A rich text button that, for the font style type, builds a typeface span from the chosen font's
 * asset file, and passes every other style type to RichTextButton. The font starts as DEFAULT and
 * setFont ignores null, so getCharacterStyle always has a font asset to load.
 */
package com.tortavio.pdfcreator.ui.document_editor.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;

import com.tortavio.pdfcreator.utils.CustomTypefaceSpan;

public class FontButton extends RichTextButton {

    private PageWidget.Font font = PageWidget.Font.DEFAULT;

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontButton(Context context) {
        super(context);
    }

    @Override
    public CharacterStyle getCharacterStyle() {
        // STYLE_FONT is the style type this class treats as its font style; any other value falls
        // back to the parent.
        if (styleType != STYLE_FONT) {
            return super.getCharacterStyle();
        } else {
            // A new Typeface is loaded from assets on each call, and the span also keeps the Font
            // value it came from.
            return new CustomTypefaceSpan(Typeface
                    .createFromAsset(getContext().getAssets(), font.assetName), font);
        }
    }

    public PageWidget.Font getFont() {
        return font;
    }

    public void setFont(PageWidget.Font font) {
        // A null argument leaves the current font in place.
        if (font != null) {
            this.font = font;
        }
    }
}
