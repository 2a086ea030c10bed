/*
 * An edit text that reports the absolute vertical distance of each scroll change to a listener;
 * for example, scrolling from 300 to 250 reports 50.
 */
package com.tortavio.pdfcreator.ui.document_editor.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class PresentEditText extends AppCompatEditText {

    private ScrollListener scrollListener;

    public PresentEditText(Context context) {
        super(context);
    }

    public PresentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        int diff = Math.abs(oldVert - vert);
        // setScrollListener must be called before the view scrolls, because the listener is used
        // here without a null check.
        scrollListener.onScrolled(diff);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    interface ScrollListener {
        void onScrolled(int distance);
    }
}
