/*
 * Shows a non-cancelable dialog that explains why a permission is needed and hands the request
 * code it was created with back to the host. getInstance stores the code in the fragment
 * arguments, so it is still available after the fragment is recreated. onAttach takes the host
 * context as the PermissionsListener, which both the OK button and cancel report to.
 */
package com.tortavio.pdfcreator.ui.file_list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.tortavio.pdfcreator.R;

public class PermissionsDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = PermissionsDialogFragment.class.getSimpleName();
    private PermissionsListener listener;

    public static PermissionsDialogFragment getInstance(int requestCode) {
        PermissionsDialogFragment permissionsDialogFragment = new PermissionsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        permissionsDialogFragment.setArguments(args);
        return permissionsDialogFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement PermissionsListener, or this cast throws
        // ClassCastException when the fragment attaches.
        listener = (PermissionsListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.permission_required));
        // Back press and touches outside the dialog no longer cancel it, so the OK button is the
        // normal way out.
        setCancelable(false);
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_permissions, null))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onRequestPermissions(getArguments().getInt("requestCode"));
                        // The listener runs first and may already have removed the fragment, so
                        // dismiss is called only while it is still added.
                        if (isAdded()) {
                            dismiss();
                        }
                    }
                });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reports the same request code, so the host can tell which request was declined.
        listener.onDismissPermission(getArguments().getInt("requestCode"));
    }

    interface PermissionsListener {
        void onRequestPermissions(int requestCode);

        void onDismissPermission(int requestCode);
    }
}
