/*
 * Editable text buffer whose replace swallows any exception and leaves the text unchanged instead
 * of throwing. Its nested factory hands out one shared instance that creates these builders, so a
 * text view can be given this buffer in place of the usual one.
 */
package com.tortavio.pdfcreator.ui.document_editor.widget;

import android.text.Editable;
import android.text.SpannableStringBuilder;

public class SafeSpannableStringBuilder extends SpannableStringBuilder {

    public SafeSpannableStringBuilder(CharSequence sequence) {
        // Copies the whole sequence, including its spans, from index 0 to its length.
        super(sequence, 0, sequence.length());
    }

    public static class EditableFactory extends Editable.Factory {
        /**
         * Created once when the class loads and shared by every caller of getInstance.
         */
        private static Editable.Factory sInstance
                = new SafeSpannableStringBuilder.EditableFactory();

        @Override
        public Editable newEditable(CharSequence source) {
            return new SafeSpannableStringBuilder(source);
        }

        public static Editable.Factory getInstance() {
            return sInstance;
        }
    }


    /**
     * SpannableStringBuilder sends insert, delete and append through this method, so those edits
     * also fail silently and return the unchanged builder when an exception occurs.
     */
    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb,
                                          int tbstart, int tbend) {
        try {
            return super.replace(start, end, tb, tbstart, tbend);
        } catch (Exception e) {
            return this;
        }
    }
}
