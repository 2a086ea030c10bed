/*
 * Asks for a font size in a text field prefilled with the current size, clamps the entered number
 * to the range 10 to 500, and reports it to a listener together with a type value, then closes.
 * getInstance puts the size and type into the arguments, onCreateDialog reads them, and the select
 * button in onClick does the parsing and reporting.
 */
package com.tortavio.pdfcreator.ui.document_editor.text_size;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.tortavio.pdfcreator.R;

public class FontSizeDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = "FontSizeDialogFragmentTag";

    public static final String KEY_CURRENT_SIZE = "currentSize";
    /**
     * The type is handed back unchanged in onSizeSelected; this dialog never interprets it.
     */
    public static final String KEY_TYPE = "type";

    /**
     * Starts as the argument size. It is left unchanged when the field is empty or is not a valid
     * int, so typing "abc" reports the original size.
     */
    private int selectedSize;
    private int type;

    private OnSizeSelectedListener listener;

    private EditText editText;

    public FontSizeDialogFragment() {
    }

    public static FontSizeDialogFragment getInstance(int type, int currentSize,
                                                     OnSizeSelectedListener listener) {
        FontSizeDialogFragment fragment = new FontSizeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_CURRENT_SIZE, currentSize);
        bundle.putInt(KEY_TYPE, type);
        fragment.setArguments(bundle);
        // The listener is not saved in the arguments; after recreation onClick takes the page on
        // screen, whose toolbar opened the dialog.
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_font_size_picker, null);
        // The initial size comes from the arguments, so it survives recreation.
        selectedSize = getArguments().getInt(KEY_CURRENT_SIZE);
        type = getArguments().getInt(KEY_TYPE);
        editText = view.findViewById(R.id.editPageEditText);
        editText.setText(String.valueOf(selectedSize));
        view.findViewById(R.id.cancelButton).setOnClickListener(this);
        view.findViewById(R.id.selectButton).setOnClickListener(this);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.selectButton) {
            Editable editable = editText.getText();
            if (editable != null) {
                String text = editable.toString();
                if (!TextUtils.isEmpty(text)) {
                    try {
                        selectedSize = Integer.parseInt(text);
                        // Clamp examples: 5 becomes 10, 800 becomes 500, and 12 stays 12.
                        if (selectedSize < 10) {
                            selectedSize = 10;
                        } else if (selectedSize > 500) {
                            selectedSize = 500;
                        }
                    } catch (NumberFormatException e) {

                    }
                }
            }
            if (listener == null) {
                // The current child of the activity's ViewFlipper must implement
                // OnSizeSelectedListener, or this cast throws. Once found, it stays in the field
                // for later clicks.
                listener = (OnSizeSelectedListener) ((ViewFlipper) getActivity().findViewById(R.id.viewFlipper)).getCurrentView();
            }
            listener.onSizeSelected(type, selectedSize);
            dismiss();
        }
        if (v.getId() == R.id.cancelButton) {
            dismiss();
        }
    }

    /**
     * Called at most once per select click, with a size already clamped to the range 10 to 500.
     */
    public interface OnSizeSelectedListener {
        void onSizeSelected(int type, int fontSize);
    }
}
