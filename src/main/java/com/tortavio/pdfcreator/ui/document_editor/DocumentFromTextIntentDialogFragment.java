package com.tortavio.pdfcreator.ui.document_editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.AlphaNumericInputFilter;
import com.tortavio.pdfcreator.utils.FileUtils;

/**
 * Dialog that asks for the name of a new document holding text shared from another app. The
 * document is always a text document, so only the name is asked for.
 */
public class DocumentFromTextIntentDialogFragment extends DialogFragment {

    /**
     * Keys of the extras passed to the listener. KEY_TEXT also names the argument holding the
     * shared text.
     */
    public static final String KEY_FILE_NAME = "keyFileName";
    public static final String KEY_TEXT = "keyText";
    private DocumentFromTextIntentListener listener;

    public interface DocumentFromTextIntentListener {
        void onDocumentTypeAndNameSelectedForText(Bundle extras);

        void onTextIntentCancelled();
    }

    /**
     * The text is kept in the arguments, so it survives recreation of the dialog.
     */
    public static DocumentFromTextIntentDialogFragment getInstance(String text) {
        DocumentFromTextIntentDialogFragment fragment = new DocumentFromTextIntentDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener. A failed cast is rethrown with a
            // message naming the host.
            listener = (DocumentFromTextIntentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DocumentFromTextIntentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.new_pdf_file_name));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent at inflation; the dialog gives the view its place.
        View view = inflater.inflate(R.layout.fragment_text_file_name, null);

        final EditText editText = view.findViewById(R.id.fileNameEditText);
        AlphaNumericInputFilter.setupFilter(editText);
        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty name is passed on unchanged: the activity warns and asks again.
                        // Otherwise the name gets a number if a document already has it.
                        String fileName = editText.getText().toString();
                        // A name of only spaces counts as empty and is passed on as typed.
                        if (!TextUtils.isEmpty(fileName.trim())) {
                            fileName = FileUtils.getDocumentFileName(getActivity(), fileName);
                        }
                        Bundle extras = new Bundle();
                        extras.putString(KEY_FILE_NAME, fileName);
                        // The shared text is handed on unchanged with the chosen name.
                        extras.putString(KEY_TEXT, getArguments().getString(KEY_TEXT));
                        listener.onDocumentTypeAndNameSelectedForText(extras);
                        // Allowing state loss lets the dismiss go through even after the activity
                        // has saved its state.
                        dismissAllowingStateLoss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The button dismisses rather than cancels, so onCancel does not call the
                        // listener a second time.
                        listener.onTextIntentCancelled();
                    }
                });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside the dialog cancels the shared text like the cancel button.
        listener.onTextIntentCancelled();
    }
}
