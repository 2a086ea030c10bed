package com.tortavio.pdfcreator.ui.document_editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.AlphaNumericInputFilter;
import com.tortavio.pdfcreator.utils.FileUtils;

/**
 * Dialog that asks for the name and type of a new document holding a picture shared from another
 * app. Type 0 puts the picture on a text page, type 1 makes it the page background.
 */
public class DocumentFromImageIntentDialogFragment extends DialogFragment {

    /**
     * Keys of the extras passed to the listener. KEY_URI also names the argument.
     */
    public static final String KEY_FILE_NAME = "keyFileName";
    public static final String KEY_TYPE = "keyType";
    public static final String KEY_URI = "keyUri";
    private DocumentFromImageIntentListener listener;

    public interface DocumentFromImageIntentListener {
        void onDocumentTypeAndNameSelectedForImage(Bundle extras);

        void onImageIntentCancelled();
    }

    /**
     * The Uri is kept in the arguments, so it survives recreation of the dialog.
     */
    public static DocumentFromImageIntentDialogFragment getInstance(Uri uri) {
        DocumentFromImageIntentDialogFragment fragment = new DocumentFromImageIntentDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener. A failed cast is rethrown with a
            // message naming the host.
            listener = (DocumentFromImageIntentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DocumentFromImageIntentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // getActivity is set while the dialog is attached, which holds here.
        builder.setTitle(getActivity().getString(R.string.new_pdf_file_name));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent at inflation; the dialog gives the view its place.
        View view = inflater.inflate(R.layout.fragment_file_name, null);
        // The link to other apps belongs to the in-app new-file dialog only.
        view.findViewById(R.id.pdfConverterTextView).setVisibility(View.GONE);

        final EditText editText = view.findViewById(R.id.fileNameEditText);
        final Spinner typeSpinner = view.findViewById(R.id.typeSpinner);
        // Position 0 is a text page, position 1 an image page: the document types of the editor.
        String[] items = getResources().getStringArray(R.array.page_types_array);
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);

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
                        // The spinner position is the type: 0 text page, 1 image page.
                        extras.putInt(KEY_TYPE, typeSpinner.getSelectedItemPosition());
                        extras.putParcelable(KEY_URI, getArguments().getParcelable(KEY_URI));
                        listener.onDocumentTypeAndNameSelectedForImage(extras);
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
                        listener.onImageIntentCancelled();
                    }
                });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside the dialog cancels the shared picture like the cancel button.
        listener.onImageIntentCancelled();
    }
}
