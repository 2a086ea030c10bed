/*
 * Removes a fixed set of punctuation and path characters from text entering an EditText, such as
 * quotes, slashes, colons, brackets, dots, commas and ampersands. setupFilter adds one instance in
 * front of the field's existing filters, and Android then calls filter for each edit with the
 * range being inserted.
 */
package com.tortavio.pdfcreator.ui;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

public class AlphaNumericInputFilter implements InputFilter {

    public static void setupFilter(EditText editText) {
        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(editText.getFilters()));
        // Inserting at index 0 makes this filter run before any filters the field already had,
        // such as a length limit, so those see text that is already stripped.
        filters.add(0, new AlphaNumericInputFilter());
        editText.setFilters(filters.toArray(new InputFilter[filters.size()]));
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder filteredStringBuilder = new StringBuilder();

        for (int i = start; i < end; i++) {
            char currentChar = source.charAt(i);

            if (isAllowed(currentChar)) {
                filteredStringBuilder.append(currentChar);
            }
        }

        // Returning null tells Android to accept the inserted text unchanged. For example, pasting
        // "a/b" keeps 2 of 3 characters, so "ab" is returned in its place.
        if (filteredStringBuilder.length() == (end - start)) {
            return null;
        } else {
            return filteredStringBuilder.toString();
        }
    }

    private boolean isAllowed(char c) {
        return c != '"'
                && c != '*'
                && c != '/'
                && c != ':'
                && c != '<'
                && c != '>'
                && c != '?'
                && c != '\\'
                && c != '\''
                && c != '|'
                && c != '+'
                && c != ','
                && c != '.'
                && c != ';'
                && c != '='
                && c != '['
                && c != ']'
                && c != '&';
    }
}
