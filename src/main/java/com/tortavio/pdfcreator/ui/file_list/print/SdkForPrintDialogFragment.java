/*
 * Shows a confirmation dialog with install and cancel buttons: install dismisses it and then calls
 * onSdkForPrintSelected on the listener, while cancel only dismisses it. getInstance stores the
 * gdpr and npa flags in the arguments, and onCreateDialog reads them back into the public fields
 * before it picks the message text. onAttach supplies the host as the listener when the field is
 * still empty.
 */
package com.tortavio.pdfcreator.ui.file_list.print;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tortavio.pdfcreator.R;

public class SdkForPrintDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "SdkForPrintDialogFragment";

    /**
     * Set from the arguments in onCreateDialog; true selects the GDPR version of the message.
     */
    public Boolean gdpr = false;
    public Boolean npa = false;

    private SdkForPrintListener listener;

    /**
     * Receives the install choice; the dialog is already being dismissed when this callback runs.
     */
    public interface SdkForPrintListener {
        void onSdkForPrintSelected();
    }

    /**
     * Flags go through the arguments bundle so they survive recreation. The listener is only a
     * field; after the system recreates the fragment, the host activity takes its place.
     */
    public static SdkForPrintDialogFragment getInstance(SdkForPrintListener listener, Boolean gdpr, Boolean npa) {
        SdkForPrintDialogFragment fragment = new SdkForPrintDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("npa", npa);
        args.putBoolean("gdpr", gdpr);
        fragment.setArguments(args);

        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener passed to getInstance is kept; the host is used only when the field is still
        // null and the host implements the interface.
        if (listener == null && context instanceof SdkForPrintListener) {
            listener = (SdkForPrintListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // If there are no arguments, for example when the fragment is built with the no-arg
        // constructor, both flags keep their false defaults.
        if (args != null) {
            npa = args.getBoolean("npa", false);
            gdpr = args.getBoolean("gdpr", false);
        }

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        View mView = getActivity().getLayoutInflater().inflate(R.layout.fragment_sdk_for_print, null);

        mView.findViewById(R.id.cancelButton).setOnClickListener(this);
        mView.findViewById(R.id.installButton).setOnClickListener(this);

        TextView message = mView.findViewById(R.id.message);
        // Makes links in the message text respond to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        if (gdpr) {
            message.setText(R.string.print_sdk_message_gdpr);
            message.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            message.setText(R.string.print_sdk_message);
        }

        mBuilder.setView(mView);

        return mBuilder.create();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.installButton) {
            // Dismiss comes before the callback, and any exception from it is swallowed, so the
            // listener is still notified.
            try {
                dismiss();
            } catch (Exception ignore) {
            }
            listener.onSdkForPrintSelected();
        } else if (id == R.id.cancelButton) {
            try {
                dismiss();
            } catch (Exception ignore) {
            }
        }
    }

}
