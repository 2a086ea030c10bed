/*
 * Shows a dialog that asks for a new document's name and type. The spinner of types decides which
 * controls are visible, and the positive button either hands the name and spinner position to the
 * host activity or opens a related app. The host must implement the listener, which onAttach
 * checks before the dialog is built. onCreateDialog keeps typeSpinner and pdfConverterTextView in
 * fields, so the click handlers read the selection at the time of the click. For positions 1, 3
 * and 4 the name field is hidden and OK calls openApp; for 0 and 2 the typed name goes back to the
 * host.
 */
package com.tortavio.pdfcreator.ui.file_list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.AlphaNumericInputFilter;

public class FileNameDialogFragment extends DialogFragment {

    public static final String KEY_FILE_NAME = "keyFileName";
    public static final String KEY_TYPE = "keyType";
    public static final String FRAGMENT_TAG = "FileNameDialogFragment";
    /**
     * Set in onAttach from the host context and called only from the positive button.
     */
    private FileNameDialogFragmentListener listener;
    private TextView pdfConverterTextView;
    private Spinner typeSpinner;

    public interface FileNameDialogFragmentListener {
        void onFileNameAndTypeSelected(String fileName, int type);
    }

    public static FileNameDialogFragment getInstance() {
        FileNameDialogFragment fragment = new FileNameDialogFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context itself must be the listener; a failed cast is rethrown with a
            // message naming the host.
            listener = (FileNameDialogFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FileNameDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.new_pdf_file_name));

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.fragment_file_name, null);

        pdfConverterTextView = view.findViewById(R.id.pdfConverterTextView);
        // Stays hidden until a spinner choice other than the first sets its text.
        pdfConverterTextView.setVisibility(View.GONE);
        pdfConverterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Positions 2 and 3 open the same package, and position 0 does nothing because the
                // text is hidden there.
                switch (typeSpinner.getSelectedItemPosition()) {
                    case 1:
                        openApp("invoice");
                        break;
                    case 2:
                        openApp("pdfcreatorin");
                        break;
                    case 3:
                        openApp("pdfcreatorin");
                        break;

                    case 4:
                        openApp("formcreator");
                        break;
                }
            }
        });

        final EditText editText = view.findViewById(R.id.fileNameEditText);
        typeSpinner = view.findViewById(R.id.typeSpinner);
        // The order of types_array has to match positions 0 to 4 as handled in the listeners
        // below.
        String[] items = getResources().getStringArray(R.array.types_array);

        // Create an ArrayAdapter using a simple spinner layout and the types array
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, items);
        // Set layout to use when the list of choices appear
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Set Adapter to Spinner
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int i, long l) {
                String text = null;
                // Position 0 restores plain name entry. The other positions set an explanatory
                // text, and of those only position 2 keeps the name field visible.
                if (i == 0) {
                    text = null;
                    pdfConverterTextView.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);

                } else if (i == 1) {
                    text = getString(R.string.invoice_maker_text);
                    editText.setVisibility(View.GONE);
                } else if (i == 2) {
                    text = getString(R.string.image_to_text_text);
                    editText.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    text = getString(R.string.web_to_text_text);
                    editText.setVisibility(View.GONE);
                } else if (i == 4) {
                    text = getString(R.string.form_creator_text);
                    editText.setVisibility(View.GONE);
                }

                if (text != null) {
                    // Positions 1 and 4 underline their own phrases, while 2 and 3 share one. The
                    // phrase must appear in the matching string resource, or indexOf returns -1
                    // and the span range starts at -1.
                    String textToBeUnderline = i == 1 ? "PDF Invoice Maker" : (i == 4) ? "PDF Form Creator" : "PDF Converter";
                    Spannable wordToSpan = new SpannableString(text);
                    int startIndex = text.indexOf(textToBeUnderline);
                    int endIndex = startIndex + textToBeUnderline.length();
                    // Colour and underline cover the same range, and the exclusive flags keep text
                    // inserted at either edge unstyled.
                    wordToSpan.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.pdf_converter)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordToSpan.setSpan(new UnderlineSpan(), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    pdfConverterTextView.setText(wordToSpan, TextView.BufferType.SPANNABLE);
                    pdfConverterTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        AlphaNumericInputFilter.setupFilter(editText);
        // Set the layout for the dialog
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Position 2 falls to the listener branch and returns a name like position
                        // 0, even though it also shows the link text.
                        if (typeSpinner.getSelectedItemPosition() == 1) {
                            openApp("invoice");
                        } else if (typeSpinner.getSelectedItemPosition() == 3) {
                            openApp("pdfcreatorin");
                        } else if (typeSpinner.getSelectedItemPosition() == 4) {
                            openApp("formcreator");
                        } else {
                            listener.onFileNameAndTypeSelected(editText.getText().toString(), typeSpinner.getSelectedItemPosition());
                        }
                        // dismissAllowingStateLoss closes the dialog even when the host has
                        // already saved its state.
                        dismissAllowingStateLoss();
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    /**
     * Opens the sibling package "com.tortavio." + appName if it is installed, and otherwise its Play
     * Store page through the market: scheme, or says that there is no store to open it.
     */
    private void openApp(String appName) {
        // When the fragment is detached, getActivity returns null and the call does nothing.
        if (getActivity() != null) {
            Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.tortavio." + appName);
            if (launchIntent != null) {
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity.
                startActivity(launchIntent);//null pointer check in case package name was not found
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tortavio." + appName));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.no_play_store, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
