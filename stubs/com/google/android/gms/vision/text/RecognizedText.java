/*
 * Stand-in for Google Play services Mobile Vision (com.google.android.gms:play-services-vision),
 * which no registry here serves. Same API shapes; text recognition is done by Debian's tesseract.
 */
package com.google.android.gms.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/** What blocks, lines and elements share: a value, a box and the parts they are made of. */
abstract class RecognizedText<C extends Text> implements Text {
    private final String value;
    private final Rect boundingBox;
    private final List<C> components;

    /** The value joins the parts' values with the separator; the box encloses their boxes. */
    RecognizedText(List<C> components, String separator) {
        this.components = components;
        StringBuilder joined = new StringBuilder();
        Rect box = new Rect(components.get(0).getBoundingBox());
        for (C component : components) {
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(component.getValue());
            box.union(component.getBoundingBox());
        }
        this.value = joined.toString();
        this.boundingBox = box;
    }

    RecognizedText(String value, Rect boundingBox) {
        this.value = value;
        this.boundingBox = boundingBox;
        this.components = new ArrayList<>();
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public Rect getBoundingBox() {
        return new Rect(boundingBox);
    }

    @Override
    public Point[] getCornerPoints() {
        // Corners of the upright box, clockwise from top left; the real API can return tilted
        // corners.
        return new Point[] {
                new Point(boundingBox.left, boundingBox.top),
                new Point(boundingBox.right, boundingBox.top),
                new Point(boundingBox.right, boundingBox.bottom),
                new Point(boundingBox.left, boundingBox.bottom)};
    }

    @Override
    public List<C> getComponents() {
        return components;
    }
}
