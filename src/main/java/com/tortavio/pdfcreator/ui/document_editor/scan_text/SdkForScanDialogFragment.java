/*
 * Shows a two-button prompt for the text-scan feature and passes an install choice to the fragment
 * that opened it. getInstance puts the gdpr and npa flags into arguments and registers the
 * listener as target fragment; onCreateDialog reads both back, so a recreated dialog keeps them.
 * Which message appears depends on the gdpr flag. Install closes the dialog and then calls the
 * listener, and cancel only closes it.
 */
package com.tortavio.pdfcreator.ui.document_editor.scan_text;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tortavio.pdfcreator.R;

public class SdkForScanDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The opening fragment implements this, and it has to be a Fragment because getInstance casts
     * the listener to one.
     */
    public interface SdkForScanListener {
        void onSdkForScanSelected();
    }

    public static final String FRAGMENT_TAG = "SdkForScanDialogFragment";
    private SdkForScanListener listener;

    /**
     * Overwritten from the arguments in onCreateDialog whenever arguments are present, so
     * assigning these fields directly does not change a fragment from getInstance.
     */
    public Boolean npa = false;
    public Boolean gdpr = false;


    /**
     * The flags are stored in arguments to survive recreation. The listener is also the target
     * fragment, which onCreateDialog takes back afterwards.
     */
    public static SdkForScanDialogFragment getInstance(SdkForScanListener listener, Boolean gdpr, Boolean npa) {
        SdkForScanDialogFragment sdkForScanFragment = new SdkForScanDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("npa", npa);
        args.putBoolean("gdpr", gdpr);
        sdkForScanFragment.setArguments(args);
        sdkForScanFragment.listener = listener;
        // A listener that is not a Fragment makes this cast throw ClassCastException.
        sdkForScanFragment.setTargetFragment((Fragment) listener, 0);
        return sdkForScanFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An instance rebuilt by the system never went through getInstance, so its listener would
        // otherwise be null.
        listener = (SdkForScanListener) getTargetFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // No parent is passed because the AlertDialog supplies the container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_sdk_for_scan, null);

        view.findViewById(R.id.cancelButton).setOnClickListener(this);
        view.findViewById(R.id.installButton).setOnClickListener(this);

        Bundle args = getArguments();
        // Each key falls back to false if absent; with no arguments the field defaults remain.
        if (args != null) {
            npa = args.getBoolean("npa", false);
            gdpr = args.getBoolean("gdpr", false);
        }

        TextView message = view.findViewById(R.id.message);
        // Makes links in the message string tappable.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        // Unboxing cannot hit null: the value comes from the arguments or the false default.
        if (gdpr) {
            message.setText(R.string.scan_sdk_message_gdpr);
            message.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            message.setText(R.string.scan_sdk_message);
        }

        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.installButton) {
            try {
                // The dialog closes first, then the listener runs. Any exception is ignored.
                dismiss();
                listener.onSdkForScanSelected();
            } catch (Exception e) {
            }
        } else if (view.getId() == R.id.cancelButton) {
            try {
                // Cancel only closes the dialog; the listener is not called.
                dismiss();
            } catch (Exception e) {
            }
        }
    }

}
