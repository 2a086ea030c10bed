/*
 * Shows a dialog listing the saved signature image files in a vertical list, where the user can
 * pick one, delete one after a confirmation, or open a creation dialog to add one. The list comes
 * from FileUtils when the dialog is built. It is loaded again after a delete, and after the
 * creation fragment calls onSignatureCreated on this one. The adapter reads the shared
 * signatureFiles field, so each reload replaces that field before notifying the adapter. Picking a
 * signature passes its file Uri to the listener and closes the dialog.
 */
package com.tortavio.pdfcreator.ui.document_editor.signature;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.utils.FileUtils;

import java.io.File;
import java.util.List;

public class SignatureDialogFragment extends DialogFragment implements View.OnClickListener,
        SignatureCreationFragment.SignatureCreationListener {

    /**
     * The same tag is also used when this dialog shows the signature creation dialog.
     */
    public static final String FRAGMENT_TAG = "SignatureDialogFragmentTag";
    private SignaturesAdapter adapter;
    /**
     * Read by the adapter on every bind and count; refreshList replaces the whole list rather than
     * editing it.
     */
    private List<File> signatureFiles;
    private OnSignatureListener listener;

    public SignatureDialogFragment() {
    }

    public static SignatureDialogFragment getInstance(OnSignatureListener listener) {
        SignatureDialogFragment fragment = new SignatureDialogFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        // The listener is also the target fragment, so a fragment recreated by the system after a
        // configuration change takes it back in onCreateDialog.
        fragment.listener = listener;
        // The cast throws ClassCastException for a listener that is not a Fragment, so callers
        // must pass a fragment that implements OnSignatureListener.
        fragment.setTargetFragment((Fragment) listener, 0);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This overwrites the listener set in getInstance. A fragment created without getInstance
        // has no target, which leaves listener null; the item click checks for that case.
        listener = (OnSignatureListener) getTargetFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_signature_dialog, null);
        // Loaded before the adapter is attached, so getItemCount never sees a null list.
        signatureFiles = FileUtils.getSignatureFiles(getActivity().getApplicationContext());
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // The adapter is kept in a field so refreshList can notify it later.
        recyclerView.setAdapter(adapter = new SignaturesAdapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        view.findViewById(R.id.addButton).setOnClickListener(this);
        view.findViewById(R.id.cancelButton).setOnClickListener(this);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.addButton) {
            onCreateSignature();
        }
        if (v.getId() == R.id.cancelButton) {
            dismiss();
        }
    }

    private void onCreateSignature() {
        // This fragment is passed as the SignatureCreationListener, so onSignatureCreated below
        // reloads the list once a new signature is saved.
        SignatureCreationFragment.getInstance(this).show(getActivity().getSupportFragmentManager(), FRAGMENT_TAG);
    }

    /**
     * Re-reads storage instead of editing one entry, so the list matches the files on disk after
     * both adds and deletes.
     */
    private void refreshList() {
        signatureFiles = FileUtils.getSignatureFiles(getActivity().getApplicationContext());
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the positive button deletes; the negative button closes the alert and leaves the file
     * in place.
     */
    private void onDeleteSignature(final File file) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.delete_sig_title))
                .setMessage(getString(R.string.delete_sig_message))
                .setIcon(R.drawable.ic_warning2_white_36dp)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSignature(file);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void deleteSignature(File file) {
        // Only the file name is passed, so FileUtils resolves the name inside its own signature
        // storage.
        FileUtils.deleteSignatureFile(getActivity().getApplicationContext(), file.getName());
        refreshList();
    }


    @Override
    public void onSignatureCreated() {
        refreshList();
    }

    private class SignaturesAdapter extends RecyclerView.Adapter<SignatureViewHolder> {

        @NonNull
        @Override
        public SignatureViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.item_signature, viewGroup, false);
            return new SignatureViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SignatureViewHolder holder, int position) {
            final File file = signatureFiles.get(position);
            final Uri uri = Uri.fromFile(file);
            // ImageView skips reloading when setImageURI gets the Uri it already shows. Clearing
            // it first forces a recycled holder to redraw even when its Uri is unchanged.
            holder.signatureView.setImageURI(null);
            holder.signatureView.setImageURI(uri);
            holder.signatureView.setClickable(true);
            holder.signatureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a listener the dialog still closes.
                    if (listener != null) {
                        listener.onSignatureSelected(uri);
                    }
                    dismiss();
                }
            });
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion goes through the confirmation dialog rather than removing the file
                    // directly.
                    onDeleteSignature(file);
                }
            });

        }

        @Override
        public int getItemCount() {
            return signatureFiles.size();
        }
    }

    private class SignatureViewHolder extends RecyclerView.ViewHolder {
        ImageView signatureView;
        ImageView deleteView;

        SignatureViewHolder(@NonNull View itemView) {
            super(itemView);
            signatureView = itemView.findViewById(R.id.signatureView);
            deleteView = itemView.findViewById(R.id.deleteView);
        }
    }

    /**
     * Receives the file Uri of the chosen signature; the dialog dismisses itself right after this
     * call.
     */
    public interface OnSignatureListener {
        void onSignatureSelected(Uri uri);
    }
}
