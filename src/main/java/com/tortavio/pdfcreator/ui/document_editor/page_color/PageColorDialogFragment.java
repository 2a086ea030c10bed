/*
 * Lets the user pick a page background color in a dialog. A swatch shows the current color,
 * tapping it opens a color picker dialog, and OK or Cancel report back to a fragment listener. The
 * color passed to getInstance is kept in the arguments and read into both pageColor, which picker
 * results overwrite, and originalPageColor, which stays fixed. OK reports pageColor and Cancel
 * reports originalPageColor.
 */
package com.tortavio.pdfcreator.ui.document_editor.page_color;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tortavio.pdfcreator.R;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

public class PageColorDialogFragment extends DialogFragment implements View.OnClickListener, ColorPickerDialogListener {
    private static final String TAG = "PageColorDialogFragmen";
    public static final String FRAGMENT_TAG = "PageColorDialogFragment";

    private int pageColor;
    private int originalPageColor;
    private View colorView;
    private OnPageColorListener listener;

    public static final String KEY_PAGE_COLOR_DATA = "keyPageColorData";

    /**
     * listener must be a Fragment, because it is cast to one to become the target fragment that
     * onCreateDialog later reads back.
     */
    public static PageColorDialogFragment getInstance(int pageColor, OnPageColorListener listener) {
        PageColorDialogFragment pageColorDialogFragment = new PageColorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_PAGE_COLOR_DATA, pageColor);
        pageColorDialogFragment.setArguments(args);
        pageColorDialogFragment.listener = listener;
        pageColorDialogFragment.setTargetFragment((Fragment) listener, 0);
        return pageColorDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        listener = (OnPageColorListener) getTargetFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_page_color, null);

        // Both values come from the same argument, and only pageColor changes afterwards, through
        // onColorSelected.
        pageColor = getArguments().getInt(KEY_PAGE_COLOR_DATA);
        originalPageColor = getArguments().getInt(KEY_PAGE_COLOR_DATA);

        colorView = view.findViewById(R.id.colorView);
        colorView.setBackgroundColor(pageColor);
        colorView.setOnClickListener(this);

        view.findViewById(R.id.okButton).setOnClickListener(this);
        view.findViewById(R.id.cancelButton).setOnClickListener(this);

        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.okButton) {
            if (listener != null) {
                // The listener comes back from the target fragment after recreation.
                listener.onPageColorSelected(pageColor);
            }
            dismiss();
        } else if (v.getId() == R.id.cancelButton) {
            if (listener != null) {
                listener.onPageColorNotSelected(originalPageColor);
            }
            dismiss();
        } else if (v.getId() == R.id.colorView) {
            // The picker opens on the current pageColor with no alpha slider and reports back
            // through this fragment's onColorSelected.
            ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
                    .setDialogId(-102)
                    .setColor(pageColor)
                    .setShowAlphaSlider(false)
                    .create();

            dialog.setColorPickerDialogListener(this);
            // The picker is shown with the activity's fragment manager rather than this dialog's
            // child fragment manager.
            dialog.show(getActivity().getSupportFragmentManager(), "ColorPickerDialog");
        }
    }

    /**
     * Any dialog id is accepted. The chosen color only updates pageColor and the swatch, and
     * nothing reaches the listener until OK is pressed.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        this.pageColor = color;
        colorView.setBackgroundColor(pageColor);
    }

    /**
     * Dismissing the picker without a choice leaves pageColor unchanged.
     */
    @Override
    public void onDialogDismissed(int dialogId) {

    }

    public interface OnPageColorListener {
        void onPageColorSelected(int pageColor);

        void onPageColorNotSelected(int originalPageColor);
    }
}
