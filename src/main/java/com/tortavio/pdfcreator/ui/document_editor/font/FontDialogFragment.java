/*
 * Shows a scrollable list of the fonts defined by PageWidget.Font and reports the picked one to a
 * listener fragment as an index. The index is the enum ordinal, which is also the adapter
 * position, so the order of Font.values() ties list rows to reported values. getInstance stores
 * the current font in the arguments and sets the listener as the target fragment. onCreateDialog
 * reads them back, builds the list scrolled to that font and wires Select and Cancel. Tapping a
 * row changes selectedFont, and Select hands it to the listener.
 */
package com.tortavio.pdfcreator.ui.document_editor.font;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.document_editor.widget.PageWidget;

public class FontDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String KEY_CURRENT_FONT = "currentFont";
    public static final String FRAGMENT_TAG = "FontDialogFragmentTag";

    private OnFontListener listener;
    /**
     * Ordinal of the highlighted font, shared by the dialog and the inner adapter. It starts from
     * the arguments and is not saved, so recreation resets it.
     */
    private int selectedFont;

    public static FontDialogFragment getInstance(int font, OnFontListener listener){
        FontDialogFragment instance = new FontDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_CURRENT_FONT, font);
        instance.setArguments(args);
        instance.listener = listener;
        instance.setTargetFragment((Fragment) listener, 0);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        listener = (OnFontListener) getTargetFragment();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_font_picker, null);
        int font = getArguments().getInt(KEY_CURRENT_FONT);
        selectedFont = font;
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(new FontsAdapter());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Scrolling to the current ordinal brings the chosen font into view; for example, ordinal
        // 5 puts the sixth row in view.
        layoutManager.scrollToPosition(selectedFont);

        view.findViewById(R.id.selectButton).setOnClickListener(this);
        view.findViewById(R.id.cancelButton).setOnClickListener(this);

        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.selectButton){
            // Without a listener Select closes the dialog without reporting.
            if(listener != null){
                listener.onFontSelected(selectedFont);
            }
            dismiss();
        } else if(v.getId() == R.id.cancelButton){
            dismiss();
        }
    }

    public interface OnFontListener{
        void onFontSelected(int font);
    }

    private class FontsAdapter extends RecyclerView.Adapter<FontViewHolder>{
        @NonNull
        @Override
        public FontViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_font_type, parent, false);
            return new FontViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final FontViewHolder holder, int position) {
            PageWidget.Font font = PageWidget.Font.values()[position];
            // The default font has no asset and uses the system typeface. Every other row loads
            // its typeface from the asset named by its enum constant, once per bind.
            if(position == PageWidget.Font.DEFAULT.ordinal()){
                holder.editText.setTypeface(Typeface.DEFAULT);
            } else {
                holder.editText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), font.assetName));
            }
            holder.editText.setText(font.name);
            // Only the selected row's overlay is visible, at 30 percent opacity; the others are
            // fully transparent.
            holder.selected.setAlpha(position == selectedFont ? .3f : 0f);
            holder.selected.setClickable(true);
            holder.selected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder's adapter position is read at click time, not the bound position,
                    // because the holder may be rebound later. The full refresh then moves the
                    // highlight off the previous row.
                    selectedFont = holder.getAdapterPosition();
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return PageWidget.Font.values().length;
        }
    }

    private class FontViewHolder extends RecyclerView.ViewHolder{
        EditText editText;
        View selected;
        FontViewHolder(@NonNull View itemView) {
            super(itemView);
            editText = itemView.findViewById(R.id.editText);
            selected = itemView.findViewById(R.id.selected);

        }
    }
}
