/*
 * Shows a two-button prompt for the picture-scan feature and reports an install choice to the
 * fragment that opened it. getInstance stores the gdpr and npa flags in arguments and makes the
 * listener the target fragment; onCreateDialog reads both back, so a dialog recreated by the
 * system still has them. The gdpr flag chooses which message string is shown. Install dismisses
 * the dialog and then calls the listener, while cancel only dismisses.
 */
package com.tortavio.pdfcreator.ui.document_editor.scan_picture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tortavio.pdfcreator.R;

public class SdkForScanPictureDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Implemented by the opening fragment, which must itself be a Fragment because getInstance
     * casts the listener to one.
     */
    public interface SdkForScanPictureListener {
        void onSdkForScanPictureSelected();
    }

    public static final String FRAGMENT_TAG = "SdkForScanPictureDialogFragment";
    private SdkForScanPictureListener listener;

    /**
     * Public defaults that onCreateDialog overwrites from the arguments whenever arguments exist,
     * so setting them directly has no effect on a fragment built by getInstance.
     */
    public Boolean npa = false;
    public Boolean gdpr = false;


    /**
     * The flags go into arguments so they survive recreation. The listener is also the target
     * fragment, which onCreateDialog takes back after recreation.
     */
    public static SdkForScanPictureDialogFragment getInstance(SdkForScanPictureListener listener, Boolean gdpr, Boolean npa) {
        SdkForScanPictureDialogFragment sdkForScanPictureFragment = new SdkForScanPictureDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("npa", npa);
        args.putBoolean("gdpr", gdpr);
        sdkForScanPictureFragment.setArguments(args);
        sdkForScanPictureFragment.listener = listener;
        // The cast throws ClassCastException if the listener is not a Fragment.
        sdkForScanPictureFragment.setTargetFragment((Fragment) listener, 0);
        return sdkForScanPictureFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without this line the field would be null in an instance the system rebuilt, since
        // getInstance never ran on it.
        listener = (SdkForScanPictureListener) getTargetFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with no parent because the AlertDialog provides the container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_sdk_for_scan_picture, null);

        view.findViewById(R.id.cancelButton).setOnClickListener(this);
        view.findViewById(R.id.installButton).setOnClickListener(this);

        Bundle args = getArguments();
        // A missing key gives false, and with no arguments at all the field defaults stay.
        if (args != null) {
            npa = args.getBoolean("npa", false);
            gdpr = args.getBoolean("gdpr", false);
        }

        TextView message = view.findViewById(R.id.message);
        // Lets the user tap links inside the message string.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        // Unboxing is safe here: the field is set either from the arguments or by its false
        // default.
        if (gdpr) {
            message.setText(R.string.scan_picture_sdk_message_gdpr);
            message.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            message.setText(R.string.scan_picture_sdk_message);
        }

        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.installButton) {
            try {
                // Dismisses before calling back. Swallowed exceptions hide a failure such as
                // dismissing a detached fragment.
                dismiss();
                listener.onSdkForScanPictureSelected();
            } catch (Exception e) {
            }
        } else if (view.getId() == R.id.cancelButton) {
            try {
                // Cancel closes the dialog without telling the listener.
                dismiss();
            } catch (Exception e) {
            }
        }
    }

}
