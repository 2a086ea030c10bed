/*
 * Shows a message dialog with an install button and a cancel button. The message text depends on
 * the gdpr flag read from the arguments, and links in it respond to taps. Install dismisses the
 * dialog and then notifies the listener; Cancel only dismisses.
 */
package com.tortavio.pdfcreator.ui.document_editor.page_number;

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

public class SdkForPageNumberDialogFragment extends DialogFragment implements View.OnClickListener{
	public static final String FRAGMENT_TAG = "SdkForPageNumberDialogFragment";


	private SdkForPageNumberListener listener;

	/**
	 * Loaded from the arguments in onCreateDialog; npa is stored, but the message depends only on
	 * gdpr.
	 */
	public Boolean npa = false;
	public Boolean gdpr = false;

	/**
	 * The flags go into the arguments and survive recreation; the listener is also the target
	 * fragment, which onCreateDialog takes back if the system recreates the fragment.
	 */
	public static SdkForPageNumberDialogFragment getInstance(SdkForPageNumberListener listener, Boolean gdpr, Boolean npa) {
		SdkForPageNumberDialogFragment fragment = new SdkForPageNumberDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("npa", npa);
		args.putBoolean("gdpr", gdpr);
		fragment.setArguments(args);
		fragment.listener = listener;
		fragment.setTargetFragment((Fragment) listener, 0);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		listener = (SdkForPageNumberListener) getTargetFragment();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.fragment_sdk_for_page_number, null);

		view.findViewById(R.id.cancelButton).setOnClickListener(this);
        view.findViewById(R.id.installButton).setOnClickListener(this);

		Bundle args = getArguments();
		if (args != null) {
			// Missing keys default to false, and a fragment created without arguments keeps the
			// field defaults.
			npa = args.getBoolean("npa", false);
			gdpr = args.getBoolean("gdpr", false);
		}

		TextView messageTextView = view.findViewById(R.id.message);
		// LinkMovementMethod lets link spans in the message respond to taps.
		messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

		if (gdpr) {
			messageTextView.setText(R.string.page_number_sdk_message_gdpr);
			messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			messageTextView.setText(R.string.page_number_sdk_message);
		}

		builder.setView(view);

		return builder.create();
	}

	@Override
	public void onClick(View view) {
		// Any exception is swallowed; the dialog is dismissed before the listener runs.
		try{
			if (view.getId() == R.id.installButton) {
				dismiss();
				listener.onSdkForPageNumberSelected();
			} else if (view.getId() == R.id.cancelButton) {
				dismiss();
			}
		}catch (Exception e){
		}
	}

	/**
	 * Called only after the install button has dismissed the dialog.
	 */
	public interface SdkForPageNumberListener {
		void onSdkForPageNumberSelected();
	}
}
