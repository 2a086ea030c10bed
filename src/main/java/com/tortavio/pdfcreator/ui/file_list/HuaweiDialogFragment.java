/*
 * Shows a one-button dialog whose checkbox appears only from the second showing on, because
 * onCreateDialog reads a shown flag through SharedPrefUtils and sets it the first time. The host
 * activity must implement HuaweiListener. Pressing OK closes the dialog and passes the checkbox
 * state to that listener.
 */
package com.tortavio.pdfcreator.ui.file_list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.utils.SharedPrefUtils;

public class HuaweiDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "HuaweiDialogFragment";
    private HuaweiListener listener;
    private CheckBox checkBox;

    public interface HuaweiListener {
        void onHuaweiOkClicked(boolean showNextDialog);
    }

    public static HuaweiDialogFragment getInstance() {
        HuaweiDialogFragment fragment = new HuaweiDialogFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context itself must be the listener; a failed cast is rethrown with a
            // message naming it.
            listener = (HuaweiListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement HuaweiListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.fragment_huawei, null);
        view.findViewById(R.id.okButton).setOnClickListener(this);
        checkBox = view.findViewById(R.id.checkbox);
        // On the first showing the flag is false, so the checkbox stays hidden and the flag is
        // then stored as true; later showings include the checkbox.
        boolean huaweiDialogShown = SharedPrefUtils.isHuaweiDialogShown(getActivity().getApplicationContext());
        checkBox.setVisibility(huaweiDialogShown ? View.VISIBLE : View.GONE);

        if (!huaweiDialogShown) {
            SharedPrefUtils.setHuaweiDialogShown(getActivity().getApplicationContext(), true);
        }
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.okButton) {
            try {
                // Exceptions from dismiss are swallowed so the listener below is still called.
                dismiss();
            } catch (Exception ex) {
            }
            // The checkbox state is read even when the checkbox was hidden on the first showing.
            listener.onHuaweiOkClicked(checkBox.isChecked());
        }
    }
}
