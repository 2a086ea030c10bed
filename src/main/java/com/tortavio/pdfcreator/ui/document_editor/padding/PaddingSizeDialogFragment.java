/*
 * Shows a dialog with a number field preset to the current padding size and reports the chosen
 * size to a fragment listener. getInstance stores the size in the arguments and registers the
 * listener as the target fragment, and onCreateDialog reads both back, so they survive the dialog
 * being recreated. Pressing select parses and clamps the value, reports it and then dismisses.
 * Cancel dismisses without reporting anything.
 */
package com.tortavio.pdfcreator.ui.document_editor.padding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tortavio.pdfcreator.R;

public class PaddingSizeDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = "PaddingSizeDialogFragmentTag";

    public static final String KEY_CURRENT_SIZE = "currentSize";
    private int selectedSize;
    private EditText editText;
    private OnPaddingSizeSelectedListener listener;

    /**
     * The listener must be a Fragment because it is cast to one to become the target, and any
     * other type throws ClassCastException here.
     */
    public static PaddingSizeDialogFragment getInstance(int paddingSize, OnPaddingSizeSelectedListener listener) {
        PaddingSizeDialogFragment paddingSizeDialogFragment = new PaddingSizeDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_CURRENT_SIZE, paddingSize);
        paddingSizeDialogFragment.setArguments(args);
        // The listener is also the target fragment, which onCreateDialog takes back after the
        // fragment is recreated.
        paddingSizeDialogFragment.listener = listener;
        paddingSizeDialogFragment.setTargetFragment((Fragment) listener, 0);
        return paddingSizeDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        listener = (OnPaddingSizeSelectedListener) getTargetFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_size_picker, null);

        // selectedSize starts as the size that was passed in, and that value is reported if the
        // field is left empty or holds no valid integer.
        selectedSize = getArguments().getInt(KEY_CURRENT_SIZE);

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
            Editable text = editText.getText();
            if (text != null) {
                String paddingSizeStr = text.toString();
                if (!TextUtils.isEmpty(paddingSizeStr)) {
                    // Values are clamped to 0..500, so "750" becomes 500 and "-3" becomes 0. Text
                    // too long for an int, such as "99999999999", throws NumberFormatException and
                    // leaves the earlier size.
                    try {
                        selectedSize = Integer.parseInt(paddingSizeStr);
                        if (selectedSize < 0) {
                            selectedSize = 0;
                        } else if (selectedSize > 500) {
                            selectedSize = 500;
                        }
                    } catch (NumberFormatException e) {
                        // Invalid input keeps the previous size
                    }
                }
            }
            // Select reports a size even when parsing failed, passing the unchanged value.
            if (listener != null) {
                listener.onPaddingSizeSelected(selectedSize);
            }
            dismiss();

        } else if (v.getId() == R.id.cancelButton) {
            dismiss();
        }
    }

    public interface OnPaddingSizeSelectedListener {
        void onPaddingSizeSelected(int paddingSize);
    }
}
