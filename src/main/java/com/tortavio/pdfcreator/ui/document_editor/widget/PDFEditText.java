/*
 * An edit text for one document page that tracks when its text runs past the page's height limit,
 * and reports scroll distance and selection changes to listeners. init(maxHeight) must run first:
 * it sets the limit, the rich text bar height used in the overflow check, and the background that
 * draws the end-of-page marker. getOutOfPageText splits the text at the page limit into the part
 * that fits and the overflow. Touch handling resets the text when a range is selected, and also
 * when the framework throws, then retries once.
 */
package com.tortavio.pdfcreator.ui.document_editor.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.tortavio.pdfcreator.R;

public class PDFEditText extends AppCompatEditText {

    private ScrollListener scrollListener;
    private SelectionListener selectionListener;

    /**
     * Read in init, then subtracted from the visible bottom in isTextOutOfPage.
     */
    private float richTextHeight;

    /**
     * When true, the background paints the grey overflow area and the end-of-page text.
     */
    private boolean isEndOfPage;
    /**
     * The last state reported to the scroll listener. textOutOfPage fires only when the state
     * changes.
     */
    private boolean outOfPageState;
    private int maxHeight;
    private int backgroundColor = Color.WHITE;

    public PDFEditText(Context context) {
        super(context);
        initView();
    }

    public PDFEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {

        setEditableFactory(SafeSpannableStringBuilder.EditableFactory.getInstance());

        // Only on API levels 26 and 27 does this view draw in a software layer; every other level
        // keeps the default layer type.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selStart, selEnd);
        }
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        int diff = Math.abs(oldVert - vert);
        // setScrollListener must be called before the view scrolls, because this call has no null
        // check.
        scrollListener.onScrolled(diff);
        boolean newOutOfPageState = isTextOutOfPage();
        if (outOfPageState != newOutOfPageState) {
            outOfPageState = newOutOfPageState;
            scrollListener.textOutOfPage(outOfPageState);
        }
    }

    /**
     * Updates the cached state without notifying the listener, so a later scroll reports a change
     * only relative to this value.
     */
    public boolean isOutOfPage() {
        boolean newOutOfPageState = isTextOutOfPage();
        if (outOfPageState != newOutOfPageState) {
            outOfPageState = newOutOfPageState;
        }
        return outOfPageState;
    }

    private boolean isTextOutOfPage() {
        // Example: scrollY 100, height 900 and bar height 100 give 900. With maxHeight 1000 and
        // top padding 50 the limit is 950, so the text fits. Scrolling to 200 gives 1000, which is
        // above 950, so the text is out of page.
        final float yBottom = getScrollY() + getHeight() - richTextHeight;
        return yBottom > maxHeight - getPaddingTop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The text is cleared and set back before the touch is handled whenever a range is
        // selected and a new touch begins.
        if (getSelectionStart() != getSelectionEnd() && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Editable editable = getText();
            setText(null);
            setText(editable);
        }
        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            // Reset the text and retry once if the framework fails on the current layout
            Editable editable = getText();
            setText(null);
            invalidate();
            setText(editable);
            invalidate();
            try {
                return super.dispatchTouchEvent(event);
            } catch (Exception e1) {
                // If the retry also throws, the event is treated as not handled.
                return false;
            }
        }
    }

    public Editable[] getOutOfPageText() {
        try {
            final int yInsidePage = maxHeight - getPaddingTop() * 2;
            final int line = getLayout().getLineForVertical(yInsidePage);
            return new Editable[]{getVisibleText(line - 1), getInvisibleText(line)};
        } catch (Exception e) {
            return null;
        }
    }

    private Editable getVisibleText(int line) {
        try {
            int lineStart = getLayout().getLineStart(0);
            int lineEnd = getLayout().getLineEnd(line);
            // The layout calls above run before this check, so a null layout throws there and the
            // catch returns null.
            if (getLineCount() == 0) {
                return null;
            }
            return new Editable.Factory().newEditable(getText().subSequence(lineStart, lineEnd));
        } catch (Exception e) {
            return null;
        }
    }

    private Editable getInvisibleText(int line) {
        try {
            int lineStart = getLayout().getLineStart(line);
            int lineEnd = getLayout().getLineEnd(getLineCount() - 1);
            // When the cut line is the last line, that line alone is the overflow.
            return new Editable.Factory().newEditable(getText().subSequence(lineStart, lineEnd));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Call this once the page height is known and before any scroll. It resets the overflow state
     * so the next scroll compares against "not out of page", and it rebuilds the background so it
     * draws with the new limit.
     */
    public void init(int maxHeight) {
        outOfPageState = false;
        richTextHeight = getContext().getResources().getDimension(R.dimen.rich_text_bar_height);
        this.maxHeight = maxHeight;
        setMaxHeight(maxHeight);
        invalidate();
        setBackground(new BackgroundDrawable());
    }

    /**
     * The color goes into the custom drawable's fill instead of replacing the drawable, and a new
     * drawable is built so it picks the color up.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        setBackground(new BackgroundDrawable());
    }

    /**
     * The new value takes effect on the next draw, because this setter does not invalidate.
     */
    public void setEndOfPage(boolean endOfPage) {
        isEndOfPage = endOfPage;
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    interface ScrollListener {
        void onScrolled(int distance);

        void textOutOfPage(boolean outOfPage);
    }

    interface SelectionListener {
        void onSelectionChanged(int start, int end);
    }

    /**
     * Draws the page area and the end-of-page label on the scrolled canvas when isEndOfPage is
     * set, and always draws a bottom underline, in the accent color when focused and black
     * otherwise. Colors and sizes are read once, when the drawable is built.
     */
    private class BackgroundDrawable extends Drawable {

        private Rect rect;
        private float linePadding;
        private float textPadding;
        private Paint linePaint;
        private Paint unfocusedLinePaint;
        private Paint textPaint;
        private Paint backgroundPaint;
        final int greyColor;
        final String pageEndText;

        BackgroundDrawable() {
            this.rect = new Rect();

            Resources resources = getContext().getResources();

            linePadding = resources.getDimension(R.dimen.line_padding);
            textPadding = resources.getDimension(R.dimen.text_padding);
            greyColor = getContext().getResources().getColor(R.color.recycler_view_bg);
            pageEndText = getContext().getResources().getString(R.string.end_of_page);
            backgroundPaint = new Paint();
            backgroundPaint.setColor(backgroundColor);
            backgroundPaint.setStyle(Paint.Style.FILL);
            linePaint = new Paint();
            linePaint.setColor(getContext().getResources().getColor(R.color.material_color_accent));
            linePaint.setStrokeWidth(resources.getDimension(R.dimen.line_width));
            unfocusedLinePaint = new Paint();
            unfocusedLinePaint.setColor(Color.BLACK);
            unfocusedLinePaint.setStrokeWidth(resources.getDimension(R.dimen.unfocused_line_width));
            textPaint = new Paint();
            textPaint.setColor(getContext().getResources().getColor(R.color.end_of_page_text));
            textPaint.setTextSize(getContext().getResources().getDimension(R.dimen.text_medium_large));
            textPaint.setFakeBoldText(true);
        }

        @Override
        public void draw(Canvas canvas) {
            if (isEndOfPage) {
                canvas.drawColor(greyColor);
                // The page area runs from the top down to maxHeight minus top padding, shifted up
                // by the scroll and filled with backgroundColor over the grey. Everything below it
                // stays grey.
                canvas.drawRect(0, 0 - getScrollY(),
                        canvas.getWidth(),
                        maxHeight - getPaddingTop() - getScrollY(),
                        backgroundPaint);
                canvas.getClipBounds(rect);
                textPaint.getTextBounds(pageEndText, 0, pageEndText.length(), rect);
                // Centers the label. Example: canvas width 1000, text width 300 and left offset 2
                // give x = 500 - 150 - 2 = 348.
                float x = (canvas.getWidth() / 2f) - (rect.width() / 2f) - rect.left;
                // The baseline sits textPadding below the page limit, so the label lands in the
                // grey area.
                float y = maxHeight - getPaddingTop() - getScrollY() + textPadding;
                canvas.drawText(pageEndText, x, y, textPaint);
            }
            if (isFocused()) {
                // The underline is inset by linePadding from the bottom and both sides, whether or
                // not the page end is shown.
                canvas.drawLine(linePadding, canvas.getHeight() - linePadding, canvas.getWidth() - linePadding,
                        canvas.getHeight() - linePadding, linePaint);
            } else {
                canvas.drawLine(linePadding, canvas.getHeight() - linePadding, canvas.getWidth() - linePadding,
                        canvas.getHeight() - linePadding, unfocusedLinePaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            // Reports OPAQUE whatever the contents; setAlpha and setColorFilter above have no
            // effect.
            return PixelFormat.OPAQUE;
        }
    }
}
