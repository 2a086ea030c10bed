/*
 * Draws one recognized text block on the camera overlay: a box around the block, then its text
 * placed at each line's or word's left-bottom corner, mapped into view coordinates by
 * translateRect, translateX and translateY. When OcrCaptureActivity.IS_SEARCH_ENABLED is set, each
 * line is checked against the shared SEARCH_WORDS and coloured by match; otherwise lines are drawn
 * plainly. contains lets the overlay test a tap point against the same translated box.
 */
package com.tortavio.ocr_lib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.tortavio.ocr_lib.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;

import java.util.List;

/**
 * A Class that handles the Drawing of the OCR Activity for Text and the block around Text
 */
public class OcrGraphic extends GraphicOverlay.Graphic {

    public static final int BOX_COLOR = Color.argb(200, 78, 118, 200);
    public static final int MATCH_COLOR = Color.argb(200, 220, 138, 97);
    public static final int HIT_COLOR = Color.argb(200, 220, 20, 20);

    public int graphicId;

    /**
     * Static paints are created by the first constructor call and then shared by every graphic.
     */
    public  static Paint boxPaint;
    public  static Paint textPaint;
    public  static Paint hitPaint;
    /**
     * Not static, so a new match paint is built for each graphic.
     */
    public Paint matchPaint;

    public final TextBlock textBlock;

    public OcrGraphic(GraphicOverlay overlay, TextBlock textBlock) {
        super(overlay);
        this.textBlock = textBlock;
        if(boxPaint == null){
            boxPaint = new Paint();
            boxPaint.setColor(BOX_COLOR);
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(4.0f);
        }
        if(matchPaint == null){
            matchPaint = new Paint();
            matchPaint.setColor(MATCH_COLOR);
            matchPaint.setTypeface(Typeface.DEFAULT_BOLD);
            matchPaint.setTextSize(54.0f);
        }
        if(textPaint == null){
            textPaint = new Paint();
            textPaint.setColor(BOX_COLOR);
            textPaint.setTextSize(54.0f);
        }
        if(hitPaint == null){
            hitPaint = new Paint();
            hitPaint.setColor(HIT_COLOR);
            hitPaint.setTypeface(Typeface.DEFAULT_BOLD);
            hitPaint.setTextSize(54.0f);
        }
        // Asks the overlay to redraw so the new block appears.
        postInvalidate();
    }

    public int getId() {
        return graphicId;
    }

    public void setId(int id) {
        this.graphicId = id;
    }

    public TextBlock getTextBlock() {
        return textBlock;
    }

    /**
     * Determines whether a point is within the bounding box.
     */
    @Override
    public boolean contains(float x, float y) {
        if (textBlock == null) {
            return false;
        }
        // The bounding box is in camera-frame coordinates and must be translated before comparing
        // it with view touch points.
        RectF rect = new RectF(textBlock.getBoundingBox());
        rect = translateRect(rect);
        return rect.contains(x, y);
    }

    /**
     * Draws the text block annotations for position, size, and raw value on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        if (textBlock == null) {
            return;
        }
        RectF rect = new RectF(textBlock.getBoundingBox());
        rect = translateRect(rect);
        canvas.drawRect(rect, boxPaint);

        // A block's components are its lines, and each line's components are its words.
        List<? extends Text> textComponents = textBlock.getComponents();
        for(Text currentText : textComponents) {
            if(OcrCaptureActivity.IS_SEARCH_ENABLED) {
                // find match in text
                boolean foundMatch = false;
                Paint activePaint = textPaint;
                // One matching word anywhere in the line switches the whole line to matchPaint.
                for (Text currentElem : currentText.getComponents()) {
                    for (String word : OcrCaptureActivity.SEARCH_WORDS) {
                        // Only the recognized text is lowercased, so a search word containing
                        // capitals never matches.
                        if (currentElem.getValue().toLowerCase().contains(word)) {
                            activePaint = matchPaint;
                            foundMatch = true;
                            break;
                        }
                    }
                    if (foundMatch){
                        break;
                    }
                }

                // With SEARCH_WORDS {"milk"} and the line "Fresh Milk 2L", the line gets
                // matchPaint; "Milk" is drawn in hitPaint and "Fresh" and "2L" in matchPaint.
                for (Text currentElem : currentText.getComponents()) {
                    // The text baseline: the box's left edge and bottom edge.
                    float x = translateX(currentElem.getBoundingBox().left);
                    float y = translateY(currentElem.getBoundingBox().bottom);
                    boolean foundTextToHighlight = false;
                    // check whether this element contains a search word
                    for (String word : OcrCaptureActivity.SEARCH_WORDS) {
                        if (currentElem.getValue().toLowerCase().contains(word)) {
                            foundTextToHighlight = true;
                            break;
                        }
                    }
                    canvas.drawText(currentElem.getValue(), x, y, foundTextToHighlight ? hitPaint : activePaint);
                }
            }
            else {
                // With search off, whole lines are drawn in textPaint at their box's left-bottom
                // corner.
                float x = translateX(currentText.getBoundingBox().left);
                float y = translateY(currentText.getBoundingBox().bottom);
                canvas.drawText(currentText.getValue(), x, y, textPaint);
            }
        }
    }
}
