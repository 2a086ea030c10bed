/*
 * Stand-in for Google Play services Mobile Vision (com.google.android.gms:play-services-vision),
 * which no registry here serves. Same API shapes; text recognition is done by Debian's tesseract.
 */
package com.google.android.gms.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

/** Recognized text: a block of lines, a line of elements (words), or one element. */
public interface Text {
    String getValue();

    Rect getBoundingBox();

    Point[] getCornerPoints();

    List<? extends Text> getComponents();
}
