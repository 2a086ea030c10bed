/*
 * Stand-in for Google Play services Mobile Vision (com.google.android.gms:play-services-vision),
 * which no registry here serves. Same API shapes; text recognition is done by Debian's tesseract.
 */
package com.google.android.gms.vision.text;

import java.util.List;

/** One line of a block: its elements (words), joined with spaces. */
public class Line extends RecognizedText<Element> {
    Line(List<Element> elements) {
        super(elements, " ");
    }
}
