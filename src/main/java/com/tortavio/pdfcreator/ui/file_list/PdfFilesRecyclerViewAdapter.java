/*
 * Backs a RecyclerView list of PDF files with banner ad rows mixed in. getItemViewType decides
 * from the adapter position whether a row is an ad or a file, and getItemCount adds the ad rows to
 * the file count. onBindViewHolder either moves a prepared AdView from the caller's map into the
 * row or fills a file card. Selection is kept as adapter positions in selectedPositions; long
 * clicks toggle them, and each change is reported to the listener as the list of selected files.
 */
package com.tortavio.pdfcreator.ui.file_list;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavio.pdfcreator.R;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Ad rows sit between the files at positions 8, 16, 24...; a file row reads the file at its
 * position less the ad rows before it.
 */
public class PdfFilesRecyclerViewAdapter extends RecyclerView.Adapter<PdfFilesRecyclerViewAdapter.CustomViewHolder> {


    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int NATIVE_EXPRESS_AD_VIEW_TYPE = 0;
    private static final int FILE_ITEM_VIEW_TYPE = 1;

    private List<File> filesList;
    /**
     * Prepared ad views keyed by adapter position. onBindViewHolder looks an ad row up by its own
     * position, so the keys must match the positions getItemViewType marks as ads.
     */
    private Map<Integer,AdView> nativeExpressAdViewMap;
    private Activity activity;
    private FileRecyclerViewListener listener;
    /**
     * Adapter positions, not file indexes, of the rows the user has selected, in the order they
     * were selected.
     */
    private final List<Integer> selectedPositions;

    public PdfFilesRecyclerViewAdapter(Activity activity, List<File> filesList, Map<Integer,AdView> nativeExpressAdViewMap, FileRecyclerViewListener listener) {
        this.filesList = filesList;
        this.nativeExpressAdViewMap = nativeExpressAdViewMap;
        this.activity = activity;
        this.listener = listener;
        selectedPositions = new ArrayList<>();

    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is forced to a file row because 0 % ITEMS_PER_AD is 0 and would otherwise
        // make the first row an ad.
        if(position == 0 ){
            return FILE_ITEM_VIEW_TYPE;
        }
        else{
            return (position % MainActivity.ITEMS_PER_AD == 0 ? NATIVE_EXPRESS_AD_VIEW_TYPE : FILE_ITEM_VIEW_TYPE);

        }

    }


    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case FILE_ITEM_VIEW_TYPE:
                RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_files_list, null);
                return new CustomViewHolder(relativeLayout);
            // Any unknown view type also falls through to the ad holder.
            case NATIVE_EXPRESS_AD_VIEW_TYPE:
                // fall through
            default:
                RelativeLayout adLayout = (RelativeLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_banner, null);
                // The ad holder goes through the View constructor, so its file fields stay null;
                // it must only be bound as an ad row.
                return new NativeExpressAdViewHolder(adLayout);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final CustomViewHolder customViewHolder, final int position) {

        int viewType = getItemViewType(position);
        switch (viewType) {
            case NATIVE_EXPRESS_AD_VIEW_TYPE:
                NativeExpressAdViewHolder adViewHolder = (NativeExpressAdViewHolder) customViewHolder;

                AdView adView = nativeExpressAdViewMap.get(position);
                final ViewGroup adCardView = adViewHolder.itemView.findViewById(R.id.layout);
                // A recycled holder may still contain the ad of another position, so the card is
                // emptied first.
                if (adCardView.getChildCount() > 0) {
                    adCardView.removeAllViews();
                }
                // A view can have only one parent, and addView throws if the AdView is still
                // attached to the row it was shown in before.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }


                // Add the Native Express ad to the native express ad view.
                adCardView.addView(adView);
                break;
            case FILE_ITEM_VIEW_TYPE:
            default:

                // The adapter position is mapped to a filesList index through
                // DocumentsRecyclerViewAdapter.objectIndex before the lookup.
                final File file = filesList.get(DocumentsRecyclerViewAdapter.objectIndex(position));
                // The highlight follows membership in selectedPositions, so rebinding after a
                // toggle is what repaints the row.
                if (!selectedPositions.contains(position)) {
                    customViewHolder.layout.setBackgroundColor(activity.getResources().getColor(R.color.card_view_not_selected));
                } else {
                    customViewHolder.layout.setBackgroundColor(activity.getResources().getColor(R.color.card_view_selected));
                }
                customViewHolder.relativeLayout.findViewById(R.id.cardView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Launch files
                        listener.onFileClicked(file, customViewHolder.relativeLayout);
                    }
                });
                customViewHolder.relativeLayout.findViewById(R.id.cardView).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Toggles this position. The callback always receives the whole current
                        // selection, not just the change.
                        if (!selectedPositions.contains(position)) {
                            selectedPositions.add(position);
                            listener.onFilesSelected(getSelectedFiles());
                        } else {
                            // Removal goes through indexOf because remove(int) would remove by
                            // index rather than by value; with selectedPositions [5, 9], remove(9)
                            // would throw, while indexOf(9) gives 1.
                            selectedPositions.remove(selectedPositions.indexOf(position));
                            listener.onFilesSelected(getSelectedFiles());
                        }
                        // Rebinds only this row so its background color matches the new selection
                        // state.
                        notifyItemChanged(position);
                        return true;
                    }
                });

                // about .pdf exclude
                try {
                    // Cuts the name at the first ".pdf", matched without regard to case:
                    // "Report.PDF" gives "Report" and "a.pdf.pdf" gives "a". With no ".pdf",
                    // indexOf is -1, substring throws, and the catch below shows "document".
                    String nameFileWithoutExtension = file.getName().substring(0, file.getName().toLowerCase().indexOf(".pdf"));
                    customViewHolder.fileNameTextView.setText(nameFileWithoutExtension);
                } catch (Exception e) {
                    customViewHolder.fileNameTextView.setText("document");
                }

                // lastModified is in milliseconds since the epoch and is 0 for a file that no
                // longer exists.
                customViewHolder.fileDateTextView.setText(DateFormat.format("dd-MM-yyyy HH:mm:ss", new Date(file.lastModified())));

                // Each view carries its holder as a tag, so code given one of these views can get
                // the holder back with getTag.
                customViewHolder.fileNameTextView.setTag(customViewHolder);
                customViewHolder.fileDateTextView.setTag(customViewHolder);
                customViewHolder.relativeLayout.setTag(customViewHolder);
                break;


        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, though isEmpty below does not guard against null. Each ad
        // row is followed by at least one file.
        int size = filesList != null ? filesList.size() : 0;
        // For example, 16 files above the ITEMS_PER_AD threshold give (16 - 2) / 7 = 2 ad rows, 18
        // rows in all; at or below the threshold no ad rows are added.
        return size + (size > MainActivity.ITEMS_PER_AD ? (size - 2) / 7 : 0);
    }

    /**
     * Holder for ad rows. It differs from CustomViewHolder only in its type, which
     * onBindViewHolder casts to.
     */
    public class NativeExpressAdViewHolder extends CustomViewHolder {

        NativeExpressAdViewHolder(View view) {
            super(view);
        }
    }

    // Create your own custom viewHolder with used views in your custom layout
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout relativeLayout;
        protected TextView fileNameTextView;
        protected TextView fileDateTextView;
        protected View layout;

        public CustomViewHolder(View view) {
            super(view);
        }

        /**
         * Used for file rows, because this overload is picked over the View one for a
         * RelativeLayout argument. It resolves the child views once so binding does not search for
         * them again, and registers the activity for context menus on the row.
         */
        public CustomViewHolder(RelativeLayout relativeLayout) {
            super(relativeLayout);
            this.relativeLayout = relativeLayout;
            this.fileNameTextView = relativeLayout.findViewById(R.id.fileNameTextView);
            this.fileDateTextView = relativeLayout.findViewById(R.id.fileDateTextView);
            this.layout = relativeLayout.findViewById(R.id.layout);
            relativeLayout.setOnCreateContextMenuListener(activity);
        }
    }

    /**
     * Builds the files in selection order by mapping each stored adapter position back to a list
     * index, so the stored positions must still fit the current filesList.
     */
    public List<File> getSelectedFiles() {
        List<File> selectedFiles = new ArrayList<>();
        for (int index : selectedPositions) {
            selectedFiles.add(filesList.get(DocumentsRecyclerViewAdapter.objectIndex(index)));
        }
        return selectedFiles;
    }

    public boolean isEmpty() {
        return filesList.isEmpty();
    }

    public void clearSelectedFiles() {
        selectedPositions.clear();
        // Every row is rebound so all highlights are removed.
        notifyDataSetChanged();
    }

    interface FileRecyclerViewListener {
        void onFilesSelected(List<File> files);

        void onFileClicked(File file, View view);
    }
}
