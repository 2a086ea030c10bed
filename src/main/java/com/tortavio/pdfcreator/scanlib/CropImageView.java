package com.tortavio.pdfcreator.scanlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view with a crop frame. Dragging a corner resizes the frame; dragging inside it moves
 * it. The frame is kept in the drawable's coordinates, so it stays on the same part of the picture
 * when the view is laid out again.
 */
public class CropImageView extends AppCompatImageView {
    /**
     * NONE and MOVE lie outside 0 to 3, so they never clash with a corner index.
     */
    private static final int NONE = -1;
    private static final int MOVE = 4;
    /** Corners in the order left-top, right-top, right-bottom, left-bottom. */
    private static final int LEFT_TOP = 0, RIGHT_TOP = 1, RIGHT_BOTTOM = 2, LEFT_BOTTOM = 3;

    /**
     * The frame outline; the shade paint below darkens the picture outside it.
     */
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    /**
     * In drawable units: 0 to intrinsic width and 0 to intrinsic height.
     */
    private final RectF selection = new RectF();
    private final float touchRadius;
    private int dragging = NONE;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        // 3 dp wide on any screen.
        framePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        framePaint.setColor(Color.WHITE);
        // Black at 128 of 255 alpha, so about half the picture shows through.
        shadePaint.setColor(Color.argb(128, 0, 0, 0));
        // A finger-sized radius in view pixels; onTouchEvent converts it to drawable units.
        touchRadius = 24 * getResources().getDisplayMetrics().density;
        resetSelection();
    }

    public void setColor(int color) {
        framePaint.setColor(color);
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set a drawable before the fields are ready.
        if (selection != null) {
            resetSelection();
        }
    }

    /** Puts the frame around the whole picture. */
    public void resetSelection() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            selection.setEmpty();
        } else {
            // A drawable with no intrinsic size reports -1, which gives a frame the shade skips.
            selection.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        invalidate();
    }

    /** The part of the picture inside the frame, or null if there is no picture or frame. */
    public Bitmap getCroppedBitmap() {
        if (!(getDrawable() instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        // The drawable's size can differ from the bitmap's by the density scale.
        float scaleX = (float) bitmap.getWidth() / getDrawable().getIntrinsicWidth();
        float scaleY = (float) bitmap.getHeight() / getDrawable().getIntrinsicHeight();
        Rect rect = new Rect(Math.round(selection.left * scaleX), Math.round(selection.top * scaleY),
                Math.round(selection.right * scaleX), Math.round(selection.bottom * scaleY));
        // Clips to the bitmap; no overlap or a zero-size result gives null.
        if (!rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || rect.isEmpty()) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    /** Maps from drawable coordinates to view coordinates. */
    private Matrix drawMatrix() {
        Matrix matrix = new Matrix(getImageMatrix());
        // The image matrix leaves out padding, which ImageView applies to the canvas itself.
        matrix.postTranslate(getPaddingLeft(), getPaddingTop());
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null || selection.isEmpty()) {
            return;
        }
        Matrix matrix = drawMatrix();
        RectF image = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        matrix.mapRect(image);
        RectF frame = new RectF(selection);
        matrix.mapRect(frame);
        // Shade the picture outside the frame.
        canvas.drawRect(image.left, image.top, image.right, frame.top, shadePaint);
        canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        Matrix inverse = new Matrix();
        // Touches arrive in view pixels and are mapped into the frame's drawable units.
        drawMatrix().invert(inverse);
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        float x = point[0];
        float y = point[1];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The radius is mapped too, so the grab area keeps its screen size at any zoom.
                dragging = findHandle(x, y, inverse.mapRadius(touchRadius));
                lastX = x;
                lastY = y;
                // A down outside the frame is not taken, so a parent can handle the gesture.
                return dragging != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragging == NONE) {
                    return false;
                }
                // Deltas from the last event, so the frame follows the finger step by step.
                drag(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the drag so a later move without a down does nothing.
                dragging = NONE;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int findHandle(float x, float y, float radius) {
        float[][] corners = {
                {selection.left, selection.top}, {selection.right, selection.top},
                {selection.right, selection.bottom}, {selection.left, selection.bottom}};
        // Corners are checked first, so a corner inside the frame wins over a move. When the frame
        // is smaller than the radius, the first match in corner order wins.
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(corners[i][0] - x) <= radius && Math.abs(corners[i][1] - y) <= radius) {
                return i;
            }
        }
        return selection.contains(x, y) ? MOVE : NONE;
    }

    private void drag(float dx, float dy) {
        float width = getDrawable().getIntrinsicWidth();
        float height = getDrawable().getIntrinsicHeight();
        if (dragging == MOVE) {
            // The move is clamped so the frame keeps its size and stays on the picture. With width
            // 1000, right 990 and dx 30, dx becomes 10.
            dx = Math.max(-selection.left, Math.min(width - selection.right, dx));
            dy = Math.max(-selection.top, Math.min(height - selection.bottom, dy));
            selection.offset(dx, dy);
            return;
        }
        // A corner never crosses the opposite side, and stays on the picture.
        if (dragging == LEFT_TOP || dragging == LEFT_BOTTOM) {
            // The frame stays at least one unit wide and high.
            selection.left = Math.max(0, Math.min(selection.right - 1, selection.left + dx));
        } else {
            selection.right = Math.min(width, Math.max(selection.left + 1, selection.right + dx));
        }
        if (dragging == LEFT_TOP || dragging == RIGHT_TOP) {
            selection.top = Math.max(0, Math.min(selection.bottom - 1, selection.top + dy));
        } else {
            selection.bottom = Math.min(height, Math.max(selection.top + 1, selection.bottom + dy));
        }
    }
}
