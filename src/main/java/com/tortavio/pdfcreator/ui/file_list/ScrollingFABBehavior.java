/*
 * Slides a floating action button out of view while content scrolls down and back when it scrolls
 * up. CoordinatorLayout builds it through the (Context, AttributeSet) constructor when it is named
 * as a layout behavior. It then asks onStartNestedScroll whether to follow a scroll and calls
 * onNestedScroll with the distance each scroll step consumed.
 */
package com.tortavio.pdfcreator.ui.file_list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollingFABBehavior extends FloatingActionButton.Behavior {


    private int toolbarHeight;

    public ScrollingFABBehavior(Context context, AttributeSet attrs) {
        super();
        this.toolbarHeight = ToolbarUtils.getToolbarHeight(context);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        if (dyConsumed > 0) { // scroll down
            int bottomMargin = ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).bottomMargin;
            // Moves the button down by its height plus its bottom margin, enough to clear the
            // bottom edge; a 168 px button with a 48 px margin moves 216 px.
            child.animate().translationY(child.getHeight() + bottomMargin).setInterpolator(new LinearInterpolator()).start();
        } else if (dyConsumed < 0) { // scroll up
            // Translation 0 puts the button back where the layout placed it.
            child.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int axes) {
        // Accepting vertical scrolls is what makes onNestedScroll be called. axes is compared for
        // equality, so any other value goes to the default behavior.
        if (axes == ViewCompat.SCROLL_AXIS_VERTICAL) {
            return true;
        } else {
            return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes);
        }
    }
}
