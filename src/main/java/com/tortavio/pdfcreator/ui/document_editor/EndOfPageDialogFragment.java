package com.tortavio.pdfcreator.ui.document_editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tortavio.pdfcreator.R;

/**
 * Asks whether the end-of-page feature should be turned on or off and reports the choice to the
 * listener.
 */
public class EndOfPageDialogFragment extends DialogFragment implements View.OnClickListener {
	public static final String FRAGMENT_TAG = "EndOfPageDialogFragment";
	private EndOfPageListener listener;


	public interface EndOfPageListener {
		void onEnableEndOfPage();

		void onDisableEndOfPage();
	}

	/**
	 * The listener is also the target fragment, which the fragment manager keeps, so onCreateDialog
	 * finds it again after the fragment is recreated.
	 */
	static public EndOfPageDialogFragment getInstance(EndOfPageListener listener) {
		EndOfPageDialogFragment ret = new EndOfPageDialogFragment();
		ret.listener = listener;
		ret.setTargetFragment((Fragment) listener, 0);
		return ret;
	}



	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		listener = (EndOfPageListener) getTargetFragment();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.fragment_end_of_page, null);
		view.findViewById(R.id.enableButton).setOnClickListener(this);
		view.findViewById(R.id.disableButton).setOnClickListener(this);
		builder.setView(view);
		return builder.create();
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		try {
			if (viewId == R.id.enableButton) {
				// Dismiss comes before the callback. Exceptions from either step are swallowed,
				// so the click may do nothing.
				dismiss();
				listener.onEnableEndOfPage();
			} else if (viewId == R.id.disableButton) {
				dismiss();
				listener.onDisableEndOfPage();
			}
		} catch (Exception ex) {
		}
	}
}
