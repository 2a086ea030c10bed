/*
 * Shows a two-button prompt for the signature feature and reports an install choice to the
 * fragment that opened it. getInstance writes the gdpr and npa flags to arguments and sets the
 * listener as target fragment; onCreateDialog restores both, so the dialog still works after the
 * system recreates it. The gdpr flag selects the message string. Install dismisses the dialog and
 * then notifies the listener, while cancel only dismisses it.
 */
package com.tortavio.pdfcreator.ui.document_editor.signature;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tortavio.pdfcreator.R;

public class SdkForSignatureDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Implemented by the opening fragment, which must be a Fragment since getInstance casts the
     * listener to that type.
     */
    public interface SdkForSignatureListener {
        void onSdkForSignatureSelected();
    }

    public static final String FRAGMENT_TAG = "SdkForSignatureDialogFragment";
    private SdkForSignatureListener listener;

    /**
     * These public defaults are replaced from the arguments in onCreateDialog whenever arguments
     * exist, so setting them directly does nothing for a fragment from getInstance.
     */
    public Boolean npa = false;
    public Boolean gdpr = false;


    /**
     * The flags live in arguments and survive recreation. The listener is also the target
     * fragment, which onCreateDialog takes back on recreation.
     */
    public static SdkForSignatureDialogFragment getInstance(SdkForSignatureListener listener, Boolean gdpr, Boolean npa) {
        SdkForSignatureDialogFragment sdkForSignatureFragment = new SdkForSignatureDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("npa", npa);
        args.putBoolean("gdpr", gdpr);
        sdkForSignatureFragment.setArguments(args);
        sdkForSignatureFragment.listener = listener;
        // Passing a listener that is not a Fragment makes this cast throw ClassCastException.
        sdkForSignatureFragment.setTargetFragment((Fragment) listener, 0);
        return sdkForSignatureFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A system-rebuilt instance never ran getInstance, so without this line its listener field
        // would be null.
        listener = (SdkForSignatureListener) getTargetFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated without a parent, since the AlertDialog supplies the container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_sdk_for_signature, null);

        view.findViewById(R.id.cancelButton).setOnClickListener(this);
        view.findViewById(R.id.installButton).setOnClickListener(this);

        Bundle args = getArguments();
        // Absent keys give false; without any arguments the field defaults stand.
        if (args != null) {
            npa = args.getBoolean("npa", false);
            gdpr = args.getBoolean("gdpr", false);
        }

        TextView message = view.findViewById(R.id.message);
        // Allows links in the message string to be tapped.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        // Unboxing is safe because the value comes from the arguments or the false default.
        if (gdpr) {
            message.setText(R.string.signature_sdk_message_gdpr);
            message.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            message.setText(R.string.signature_sdk_message);
        }

        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.installButton) {
            try {
                // Dismisses, then notifies. An exception inside the try is silently ignored.
                dismiss();
                listener.onSdkForSignatureSelected();
            } catch (Exception e) {
            }
        } else if (view.getId() == R.id.cancelButton) {
            try {
                // Cancel dismisses without calling the listener.
                dismiss();
            } catch (Exception e) {
            }
        }
    }

}
