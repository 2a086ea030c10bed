/*
 * Shows a dialog whose message text depends on a flag, with an install button that dismisses and
 * then notifies a fragment listener, and a cancel button that only dismisses. getInstance packs
 * the npa and gdpr flags into the arguments and sets the listener as the target fragment.
 * onCreateDialog restores both, so they come back after the dialog is recreated.
 */
package com.tortavio.pdfcreator.ui.document_editor.page_color;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tortavio.pdfcreator.R;

public class SdkForPageColorDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = "SdkForPageColorDialogFragment";
    private SdkForPageColorListener listener;
    /**
     * Both flags default to false and are overwritten from the arguments in onCreateDialog, where
     * false is also used when a key is missing.
     */
    public Boolean npa = false;
    public Boolean gdpr = false;

    /**
     * listener must be a Fragment since it is cast to become the target fragment. Passing null for
     * gdpr or npa throws NullPointerException when the Boolean is unboxed into the Bundle.
     */
    public static SdkForPageColorDialogFragment getInstance(SdkForPageColorListener listener, Boolean gdpr, Boolean npa) {
        SdkForPageColorDialogFragment pageColorDialogFragment = new SdkForPageColorDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("npa", npa);
        args.putBoolean("gdpr", gdpr);
        pageColorDialogFragment.setArguments(args);
        pageColorDialogFragment.listener = listener;
        pageColorDialogFragment.setTargetFragment((Fragment) listener, 0);
        return pageColorDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        listener = (SdkForPageColorListener) getTargetFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_sdk_for_page_color, null);

        view.findViewById(R.id.cancelButton).setOnClickListener(this);
        view.findViewById(R.id.installButton).setOnClickListener(this);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            npa = bundle.getBoolean("npa", false);
            gdpr = bundle.getBoolean("gdpr", false);
        }

        TextView message = view.findViewById(R.id.message);
        // The message uses LinkMovementMethod so that links in its text can be tapped, and this
        // holds for both message variants.
        message.setMovementMethod(LinkMovementMethod.getInstance());

        if (gdpr) {
            message.setText(R.string.page_color_sdk_message_gdpr);
            message.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            message.setText(R.string.page_color_sdk_message);
        }

        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Any exception from dismiss or the listener is swallowed.
        try {
            if (v.getId() == R.id.installButton) {
                // Install dismisses first and then calls the listener, so if dismiss throws, the
                // listener is never called.
                dismiss();
                listener.onSdkForPageColorSelected();
            } else if (v.getId() == R.id.cancelButton) {
                dismiss();
            }
        } catch (Exception e) {

        }
    }

    public interface SdkForPageColorListener {
        void onSdkForPageColorSelected();
    }
}
