/*
 * Undo/redo toolbar button that only sets the colour CustomButton uses in its "on" state, taken
 * from the redo_button colour resource.
 */
package com.tortavio.pdfcreator.ui.document_editor.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.tortavio.pdfcreator.R;

public class RedoButton extends CustomButton {

    public RedoButton(Context context) {
        super(context);
    }

    public RedoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOnColorId() {
        return R.color.redo_button;
    }
}
