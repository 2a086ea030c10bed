/*
 * Base class for image buttons with an on/off state shown by tinting. setOn stores the flag and
 * multiplies the image by the subclass's on color or the shared off color, and toggleOn flips the
 * flag. Both constructors start the button off and clickable.
 */
package com.tortavio.pdfcreator.ui.document_editor.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tortavio.pdfcreator.R;

public abstract class CustomButton extends ImageView {

    private boolean on;

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomButton(Context context) {
        super(context);
        init();
    }

    protected void init() {
        setOn(false);
        setClickable(true);
    }

    public void toggleOn() {
        setOn(!on);
    }

    public void setOn(boolean on) {
        this.on = on;
        int color = on ? getOnColorId() : getOffColorId();
        // MULTIPLY leaves transparent pixels transparent and scales the icon's own colors by the
        // chosen tint.
        setColorFilter(getContext().getColor(color), PorterDuff.Mode.MULTIPLY);
    }

    protected int getOffColorId() {
        return R.color.button_off;
    }

    /**
     * Subclasses return a color resource id, which setOn resolves through the context.
     */
    protected abstract int getOnColorId();

    public boolean isOn() {
        return on;
    }
}
