/*
 * Feeds a RecyclerView with document rows interleaved with banner ad rows. getItemCount adds the
 * number of ad slots to the document count, and getItemViewType marks every multiple of
 * MainActivity.ITEMS_PER_AD after zero as an ad; objectIndex maps the other positions back to list
 * indexes. Ad rows reuse the AdView stored in adViews under their adapter position and move it
 * into the bound card. Document rows show name, date, total size and a progress bar until the
 * document is completed; a tap forwards completed documents to the listener. A long press toggles
 * the row's position in selectedPositions and reports the new selection, and clearSelectedFiles
 * empties that selection and redraws every row.
 */
package com.tortavio.pdfcreator.ui.file_list;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.document_editor.model.DocumentData;
import com.tortavio.pdfcreator.utils.FileUtils;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the document list, where ad rows sit between the documents at positions 8, 16, 24...
 * A document row reads the document at its position less the ad rows before it.
 */
public class DocumentsRecyclerViewAdapter extends RecyclerView.Adapter<DocumentsRecyclerViewAdapter.CustomViewHolder> {

    // A document item view type.
    private static final int DOCUMENT_ITEM_VIEW_TYPE = 1;

    // The AdMobView type.
    private static final int NATIVE_EXPRESS_AD_VIEW_TYPE = 0;

    /**
     * Shares the caller's list rather than copying it, so changes made by the caller show after a
     * notify call.
     */
    private List<DocumentData> objects;
    /**
     * Keyed by adapter position, not by ad number, because onBindViewHolder looks up the bound
     * position directly; each ad slot position therefore needs an entry.
     */
    private Map<Integer, AdView> adViews;
    /**
     * Holds adapter positions, which count ad rows, in the order they were long-pressed;
     * getSelectedDocuments converts them to list indexes with objectIndex.
     */
    private final List<Integer> selectedPositions;
    private Activity activity;
    private DocumentRecyclerViewListener listener;

    public DocumentsRecyclerViewAdapter(Activity activity, List<DocumentData> objects, Map<Integer, AdView> adViews, DocumentRecyclerViewListener listener) {
        this.objects = objects;
        this.adViews = adViews;
        this.activity = activity;
        this.listener = listener;
        selectedPositions = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is a multiple of ITEMS_PER_AD, so it is excluded explicitly to keep the first
        // row a document.
        if (position == 0) {
            return DOCUMENT_ITEM_VIEW_TYPE;
        }
        // Every eighth position, except the first, holds an ad.
        return (position % MainActivity.ITEMS_PER_AD == 0) ? NATIVE_EXPRESS_AD_VIEW_TYPE : DOCUMENT_ITEM_VIEW_TYPE;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Both layouts are cast to RelativeLayout, so each must have a RelativeLayout root. The
        // static type picks the constructor: a document row gets the RelativeLayout constructor,
        // which looks up the child views, while NativeExpressAdViewHolder goes through the View
        // constructor and leaves those fields null.
        RelativeLayout adLayout = null;
        // Choose the layout based on the view type.
        switch (viewType) {
            case DOCUMENT_ITEM_VIEW_TYPE:
                adLayout = (RelativeLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_files_list, null);
                return new CustomViewHolder(adLayout);
            case NATIVE_EXPRESS_AD_VIEW_TYPE:
                // Fall through.
            default:
                // A Native Express ad.
                adLayout = (RelativeLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_banner, null);
                return new NativeExpressAdViewHolder(adLayout);
        }
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int finalPosition) {
        // The type is recomputed from the position; the holder was created from the same
        // getItemViewType result, so an ad position arrives with a NativeExpressAdViewHolder and
        // the cast below holds.
        switch (getItemViewType(finalPosition)) {
            case NATIVE_EXPRESS_AD_VIEW_TYPE:
                // Fall through.
            default:
                AdView adView = adViews.get(finalPosition);
                NativeExpressAdViewHolder nativeExpressHolder =
                        (NativeExpressAdViewHolder) customViewHolder;
                ViewGroup adCardView = nativeExpressHolder.itemView.findViewById(R.id.layout);
                // A recycled card may still hold the AdView of another position, so it is emptied
                // first.
                if (adCardView.getChildCount() > 0) {
                    adCardView.removeAllViews();
                }
                // A View can have only one parent, and addView throws if it already has one. The
                // AdView may still sit in the card of an earlier holder, so it is detached from
                // there first.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                adCardView.addView(adView);
                break;

            case DOCUMENT_ITEM_VIEW_TYPE:
                final DocumentData data = objects.get(objectIndex(finalPosition));
                // The highlight is keyed by adapter position, so it follows the row position, not
                // the document object.
                if (!selectedPositions.contains(finalPosition)) {
                    customViewHolder.layout.setBackgroundColor(activity.getResources().getColor(R.color.card_view_not_selected));
                } else {
                    customViewHolder.layout.setBackgroundColor(activity.getResources().getColor(R.color.card_view_selected));
                }
                customViewHolder.relativeLayout.findViewById(R.id.cardView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps on a document still in progress are ignored, and only completed
                        // ones reach the listener.
                        if(data.completed) {
                            listener.onDocumentClicked(data, customViewHolder.relativeLayout);
                        }
                    }
                });

                customViewHolder.relativeLayout.findViewById(R.id.cardView).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        getSelectedDocuments();
                        if (!selectedPositions.contains(finalPosition)) {
                            selectedPositions.add(finalPosition);
                            listener.onDocumentsSelected(getSelectedDocuments());
                        } else {
                            // remove(int) would treat the position as an index into the list, so
                            // indexOf first finds where the Integer value sits and that index is
                            // removed.
                            selectedPositions.remove(selectedPositions.indexOf(finalPosition));
                            listener.onDocumentsSelected(getSelectedDocuments());
                        }
                        // Rebinding this row applies the selected or unselected background.
                        notifyItemChanged(finalPosition);
                        return true;
                    }
                });
                customViewHolder.fileNameTextView.setText(data.fileName);
                // Day-month-year with a 24-hour clock; the Date constructor takes data.date as
                // epoch milliseconds.
                customViewHolder.fileDateTextView.setText(DateFormat.format("dd-MM-yyyy HH:mm:ss", new Date(data.date)));
                // The size is recomputed through FileUtils from the document name on every bind.
                customViewHolder.sizeTextView.setText(FileUtils.calculateTotalDocumentAndImagesFilesSize(customViewHolder.sizeTextView.getContext(), data.fileName));
                customViewHolder.progressBar.setVisibility(data.completed ? View.GONE : View.VISIBLE);
                // The holder is set as the tag on each text view and on the row, so code holding
                // any one of these views can get the holder back through getTag.
                customViewHolder.fileNameTextView.setTag(customViewHolder);
                customViewHolder.fileDateTextView.setTag(customViewHolder);
                customViewHolder.sizeTextView.setTag(customViewHolder);
                customViewHolder.relativeLayout.setTag(customViewHolder);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty here, but isEmpty and getSelectedDocuments dereference it
        // directly. Each ad row is followed by at least one document.
        int size = objects != null ? objects.size() : 0;
        // With ITEMS_PER_AD of 8, as the comments describe, (size - 2) / 7 counts the ad rows.
        // Nine documents give 9 + 1 = 10 rows with the ad at 8, sixteen give 16 + 2 = 18 rows with
        // ads at 8 and 16, and eight or fewer give no ad.
        return size + (size > MainActivity.ITEMS_PER_AD ? (size - 2) / 7 : 0);
    }

    // The document shown at an adapter position: the ad rows 8, 16, ... before it are skipped.
    static int objectIndex(int position) {
        // Subtracts the number of ad rows at or before the position. With ITEMS_PER_AD of 8,
        // position 9 maps to 9 - 1 = 8 and position 17 maps to 17 - 2 = 15.
        return position - position / MainActivity.ITEMS_PER_AD;
    }

    public List<DocumentData> getSelectedDocuments() {
        List<DocumentData> selectedDocuments = new ArrayList<>();
        // The result follows the order in which rows were selected, not list order.
        for (int pos : selectedPositions) {
            selectedDocuments.add(objects.get(objectIndex(pos)));
        }
        return selectedDocuments;
    }

    public boolean isEmpty() {
        // Counts documents only; ad rows do not make the adapter non-empty.
        return objects.isEmpty();
    }

    public void clearSelectedFiles() {
        // Every row is redrawn because any of them may still show the selected background.
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * The view lookups run once per created holder rather than on each bind.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout relativeLayout;
        protected TextView fileNameTextView;
        protected TextView fileDateTextView;
        protected TextView sizeTextView;
        protected View progressBar;
        protected View layout;

        public CustomViewHolder(View view) {
            super(view);
        }

        public CustomViewHolder(RelativeLayout view) {
            super(view);
            relativeLayout = view;
            fileNameTextView = relativeLayout.findViewById(R.id.fileNameTextView);
            fileDateTextView = relativeLayout.findViewById(R.id.fileDateTextView);
            sizeTextView = relativeLayout.findViewById(R.id.sizeTextView);
            progressBar = relativeLayout.findViewById(R.id.progressBar);
            layout = relativeLayout.findViewById(R.id.layout);
            // Activity implements View.OnCreateContextMenuListener, so the hosting activity builds
            // the context menu for the row.
            relativeLayout.setOnCreateContextMenuListener(activity);
        }
    }

    /**
     * Ad rows use only itemView, and the inherited document fields stay null.
     */
    public class NativeExpressAdViewHolder extends CustomViewHolder {
        NativeExpressAdViewHolder(View view) {
            super(view);
        }
    }

    /**
     * onDocumentsSelected gets the whole current selection after each toggle, possibly empty;
     * onDocumentClicked gets the tapped completed document with its row view.
     */
    interface DocumentRecyclerViewListener {
        public void onDocumentsSelected(List<DocumentData> selectedDocuments);
        public void onDocumentClicked(DocumentData documentData, View view);
    }
}
