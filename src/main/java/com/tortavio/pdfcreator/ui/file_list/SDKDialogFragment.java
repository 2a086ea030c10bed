/*
 * Shows a dialog with its own OK and cancel buttons and a message with clickable links, and
 * reports the choice to the host through SdkListener. onAttach takes the host context as the
 * listener, and onCreateDialog builds the view and decides whether the checkbox appears. onClick
 * dismisses the dialog and then calls the listener; the checkbox state is passed along only on
 * cancel.
 */
package com.tortavio.pdfcreator.ui.file_list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.utils.SharedPrefUtils;

public class SDKDialogFragment extends DialogFragment implements View.OnClickListener{

    public static final String FRAGMENT_TAG = SDKDialogFragment.class.getSimpleName();
    private SdkListener listener;
    /**
     * Kept as a field because onClick reads it after the dialog view is built.
     */
    private CheckBox checkBox;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Failing here gives a host without SdkListener a clear message instead of a failure
            // at the first click.
            listener = (SdkListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SdkListener");
        }

    }

    public static SDKDialogFragment getInstance() {
        return new SDKDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View fragmentView = inflater.inflate(R.layout.fragment_sdk, null);
        // The layout supplies its own buttons instead of AlertDialog buttons, so this fragment
        // handles their clicks and must dismiss the dialog itself.
        fragmentView.findViewById(R.id.cancelButton).setOnClickListener(this);
        fragmentView.findViewById(R.id.okButton).setOnClickListener(this);
        checkBox = fragmentView.findViewById(R.id.checkbox);
        // The checkbox appears only when the stored flag is already true. When the flag is false,
        // the checkbox stays hidden and the flag is set to true, so the next time the dialog is
        // created the checkbox is shown.
        boolean showCheckbox = SharedPrefUtils.isSDKDialogShown(getActivity().getApplicationContext());
        checkBox.setVisibility(showCheckbox ? View.VISIBLE:View.GONE);
        if (!showCheckbox) {
            SharedPrefUtils.setSDKDialogShown(getActivity().getApplicationContext(), true);
        }
        TextView textView = (TextView) fragmentView.findViewById(R.id.sdkMessage);
        // LinkMovementMethod lets links in the message text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(R.string.main_permission_dialog_message_gdpr);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(fragmentView);
        return builder.create();
    }


    public interface SdkListener {
        void onSdkSelected();
        void onCancelSelected(boolean show);
    }

    @Override
    public void onClick(View view) {
        // R ids are not constants, so they are compared with if/else rather than a switch.
        int id = view.getId();
        if (id == R.id.cancelButton) {
                try{
                    // Any exception from dismiss is swallowed so the listener is still called.
                    dismiss();
                }catch (Exception ex){}
                // Passes whether the checkbox is ticked, even when it was hidden.
                listener.onCancelSelected(checkBox.isChecked());
        } else if (id == R.id.okButton) {
                try{
                    dismiss();
                }catch (Exception ex){}
                listener.onSdkSelected();
        }

    }

}
