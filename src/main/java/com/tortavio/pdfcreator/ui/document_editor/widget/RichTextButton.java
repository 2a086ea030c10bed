/*
 * Toolbar toggle for one text style, chosen by styleType, which also builds the span that applies
 * that style. Bold and italic reuse the Typeface style constants, and every other style uses a
 * negative code so the two groups cannot collide. Subclasses override getCharacterStyle to add
 * styles that need a value, such as a colour or a size.
 */
package com.tortavio.pdfcreator.ui.document_editor.widget;

import android.content.Context;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import com.tortavio.pdfcreator.R;

public class RichTextButton extends CustomButton {

    /**
     * Typeface.BOLD and ITALIC are non-negative, and isUsingTypeface and getTypeFace rely on that
     * sign split.
     */
    public static final int STYLE_TYPE_BOLD = android.graphics.Typeface.BOLD;
    public static final int STYLE_TYPE_ITALIC = android.graphics.Typeface.ITALIC;
    public static final int STYLE_TYPE_UNDERLINED = -100;
    public static final int STYLE_STRIKE_THROUGH = -101;
    public static final int STYLE_FONT_COLOR = -102;
    public static final int STYLE_BG_COLOR = -103;
    public static final int STYLE_FONT_SIZE = -104;
    public static final int STYLE_CLICKABLE = -105;
    public static final int STYLE_MASK_FILTER = -106;
    public static final int STYLE_METRIC_AFFECTING = -107;
    public static final int STYLE_RASTER_SIZER = -108;
    public static final int STYLE_SUGGESTION = -109;
    public static final int STYLE_FONT = -110;

    public int getTypeFace() {
        // Only the sign is checked, so the default styleType of 0 passes and is returned as
        // Typeface.NORMAL.
        if (styleType < 0) {
            throw new RuntimeException("Should only be called from buttons using Typeface (styleType=" + styleType + ")");
        }
        return styleType;
    }

    public CharacterStyle getCharacterStyle() {
        // A new span object is returned on each call, so each application to text gets its own
        // instance.
        switch (styleType) {
            case STYLE_STRIKE_THROUGH:
                return new StrikethroughSpan();
            case STYLE_TYPE_UNDERLINED:
                return new UnderlineSpan();
            case STYLE_TYPE_BOLD:
            case STYLE_TYPE_ITALIC:
                return new StyleSpan(styleType);
            default:
                // Any code without a case here, including the default 0 and every colour or size
                // code, throws unless a subclass handles it first.
                throw new RuntimeException("unsupported character style");
        }
    }

    public int getStyleType() {
        return styleType;
    }

    /**
     * Package-private so subclasses can switch on it directly; it stays 0 until setStyleType is
     * called.
     */
    int styleType;

    public RichTextButton(Context context) {
        super(context);
    }

    public RichTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOnColorId() {
        return R.color.material_color_accent;
    }

    public boolean isUsingTypeface() {
        return styleType == STYLE_TYPE_BOLD
                || styleType == STYLE_TYPE_ITALIC;
    }

    public void setStyleType(int styleType) {
        this.styleType = styleType;
    }
}
