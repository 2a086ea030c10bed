package com.tortavio.pdfcreator.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.tortavio.pdfcreator.ui.document_editor.widget.PageWidget;

/**
 * Draws its text with a typeface loaded from a font asset; font tells which one, for saving.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    public final PageWidget.Font font;
    private final Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface, PageWidget.Font font) {
        this.typeface = typeface;
        this.font = font;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    /**
     * Measuring applies the same typeface as drawing, so the measured widths match what is drawn.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    /**
     * Keeps the bold or italic of other spans by faking what the typeface lacks.
     */
    private void apply(Paint paint) {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();
        // Styles the text asks for that this typeface lacks. E.g. an old BOLD_ITALIC (3) with an
        // ITALIC typeface (2) gives 1, so only bold is faked.
        int fake = oldStyle & ~typeface.getStyle();

        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew leans the glyphs right, imitating italic.
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }
}
