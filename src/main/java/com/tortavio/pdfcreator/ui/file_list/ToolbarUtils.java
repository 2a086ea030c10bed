package com.tortavio.pdfcreator.ui.file_list;

import android.content.Context;
import android.content.res.TypedArray;

public final class ToolbarUtils {
    private ToolbarUtils() {
    }

    /** The action bar's height in pixels, from the theme's actionBarSize. */
    public static int getToolbarHeight(Context context) {
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // The dimension comes back in pixels and is truncated to int. It is 0 if the theme lacks
        // the attribute.
        int toolbarHeight = (int) styledAttributes.getDimension(0, 0);
        // TypedArrays are pooled and must be handed back.
        styledAttributes.recycle();
        return toolbarHeight;
    }
}
