/*
 * Undo/redo toolbar button that only sets the colour CustomButton uses in its "on" state, taken
 * from the undo_button colour resource.
 */
package com.tortavio.pdfcreator.ui.document_editor.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.tortavio.pdfcreator.R;

public class UndoButton extends CustomButton {

    public UndoButton(Context context) {
        super(context);
    }

    public UndoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOnColorId() {
        return R.color.undo_button;
    }
}
