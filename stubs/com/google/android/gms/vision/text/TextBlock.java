/*
 * Stand-in for Google Play services Mobile Vision (com.google.android.gms:play-services-vision),
 * which no registry here serves. Same API shapes; text recognition is done by Debian's tesseract.
 */
package com.google.android.gms.vision.text;

import java.util.List;

/** A paragraph-like block: its lines, joined with newlines. */
public class TextBlock extends RecognizedText<Line> {
    TextBlock(List<Line> lines) {
        super(lines, "\n");
    }
}
