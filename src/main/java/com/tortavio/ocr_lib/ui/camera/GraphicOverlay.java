package com.tortavio.ocr_lib.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A view drawn over the camera preview that shows a set of graphics. Graphics are given in the
 * coordinates of the preview frame; the overlay scales them to its own size (and mirrors them for
 * the front camera). Graphics may be added and cleared from the detection thread.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    /**
     * Guards graphics and the camera info; add and clear come from the detector thread, onDraw
     * from the UI thread.
     */
    private final Object lock = new Object();
    private int previewWidth;
    private float widthScaleFactor = 1.0f;
    private int previewHeight;
    private float heightScaleFactor = 1.0f;
    private int facing = CameraSource.CAMERA_FACING_BACK;
    /**
     * Keeps insertion order, which getGraphics returns; adding the same graphic twice keeps one
     * entry.
     */
    private final Set<T> graphics = new LinkedHashSet<>();

    /**
     * One item drawn on the overlay. Subclasses draw in {@link #draw(Canvas)} and use the translate
     * methods to map frame coordinates to view coordinates.
     */
    public static abstract class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** Whether the point (in view coordinates) lies within this graphic. */
        public abstract boolean contains(float x, float y);

        private float scaleX(float horizontal) {
            // Factors are set in onDraw, so they are 1 until the first draw with camera info.
            return horizontal * overlay.widthScaleFactor;
        }

        private float scaleY(float vertical) {
            return vertical * overlay.heightScaleFactor;
        }

        public float translateX(float x) {
            // Front camera mirrors x: a 720-wide view over 1280-wide frames scales by 0.5625, so x
            // = 100 maps to 720 - 56.25 = 663.75.
            if (overlay.facing == CameraSource.CAMERA_FACING_FRONT) {
                return overlay.getWidth() - scaleX(x);
            }
            return scaleX(x);
        }

        public float translateY(float y) {
            return scaleY(y);
        }

        public RectF translateRect(RectF inputRect) {
            RectF rect = new RectF(translateX(inputRect.left), translateY(inputRect.top),
                    translateX(inputRect.right), translateY(inputRect.bottom));
            // The front camera mirrors left and right.
            rect.sort();
            return rect;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // postInvalidate queues the redraw for the UI thread, so clear and add work from the
        // detector thread.
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    /** A copy of the graphics shown now, in the order they were added. */
    public List<T> getGraphics() {
        synchronized (lock) {
            // A copy, so callers iterate without holding the lock while detection changes the set.
            return new ArrayList<>(graphics);
        }
    }

    /** The size of the camera frames and the camera facing, which set how graphics are mapped. */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // Recomputed on every draw so a resize takes effect at once; without camera info the
            // old factors stay. Example: a 1080-wide view over 720-wide frames gives 1.5.
            if (previewWidth != 0 && previewHeight != 0) {
                widthScaleFactor = (float) getWidth() / (float) previewWidth;
                heightScaleFactor = (float) getHeight() / (float) previewHeight;
            }
            // Drawn under the lock so the set cannot change during iteration.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
