/*
 * Stand-in for Google Play services Mobile Vision (com.google.android.gms:play-services-vision),
 * which no registry here serves. Same API shapes; text recognition is done by Debian's tesseract.
 */
package com.google.android.gms.vision.text;

import android.graphics.Rect;

/** One word, with no components. */
public class Element extends RecognizedText<Text> {
    Element(String value, Rect boundingBox) {
        super(value, boundingBox);
    }
}
