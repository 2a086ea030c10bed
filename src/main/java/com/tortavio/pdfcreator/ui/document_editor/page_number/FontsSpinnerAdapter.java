/*
 * Supplies the rows of a font spinner, one per PageWidget.Font constant in values() order. Each
 * row shows the font's label drawn in that font, so the list previews itself. BaseAdapter builds
 * its drop-down rows through getView, so the open list uses the same rendering.
 */
package com.tortavio.pdfcreator.ui.document_editor.page_number;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.document_editor.widget.PageWidget;

public class FontsSpinnerAdapter extends BaseAdapter {
   private final Context context;
   private final LayoutInflater inflater;
   /**
    * Holds the row most recently built by getView; each call overwrites it.
    */
   public View view;

   public FontsSpinnerAdapter(Context context) {
       this.context = context;
       this.inflater = LayoutInflater.from(context);
   }

   @Override
   public int getCount() {
       return PageWidget.Font.values().length;
   }

   @Override
   public PageWidget.Font getItem(int position) {
       return PageWidget.Font.values()[position];
   }

   @Override
   public long getItemId(int position) {
       return position;
   }

   @Override
   public View getView(final int position, View convertView, final ViewGroup parent) {
       // A fresh row is inflated on every call and convertView is not reused, so the typeface is
       // also loaded from assets again for each row shown.
       view = inflater.inflate(R.layout.font_item, null);

       TextView fontNameTextView = view.findViewById(R.id.fontName);

       final PageWidget.Font font = getItem(position);
       if (font.equals(PageWidget.Font.DEFAULT)) {
           fontNameTextView.setTypeface(Typeface.DEFAULT);
       } else {
           Typeface typeface = Typeface.createFromAsset(context.getAssets(), font.assetName);
           fontNameTextView.setTypeface(typeface);
       }

       fontNameTextView.setText(getItem(position).toString());

       return view;
   }
}
