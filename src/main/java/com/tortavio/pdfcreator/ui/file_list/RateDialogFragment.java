/*
 * Asks the user to rate the app and reports the answer to the target fragment set by the caller.
 * Each button, and cancelling the dialog, calls the target's onActivityResult with the target
 * request code, RESULT_OK, and an intent whose KEY_RATE_ACTION extra is VALUE_RATE, VALUE_LATER or
 * VALUE_NO. A target fragment must be set before the dialog is shown, because every path calls
 * getTargetFragment() without a null check.
 */
package com.tortavio.pdfcreator.ui.file_list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.tortavio.pdfcreator.R;

public class RateDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = RateDialogFragment.class.getSimpleName();
    /**
     * Extra key the target reads to tell which of the three values below was chosen.
     */
    public final static String KEY_RATE_ACTION = "rateAction";
    public final static int VALUE_NO = 0;
    public final static int VALUE_LATER = 1;
    public final static int VALUE_RATE = 2;

    public static RateDialogFragment getInstance() {
        return new RateDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.rate_us));
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_rate, null))
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity's own intent is reused, so the extra is written into it and
                        // stays there for later readers of getIntent.
                        Intent intent = getActivity().getIntent();
                        intent.putExtra(KEY_RATE_ACTION, VALUE_RATE);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        // onActivityResult is called directly, before dismiss, so the target
                        // handles the choice synchronously while this dialog is still showing.
                        dismiss();
                    }
                })
                .setNeutralButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = getActivity().getIntent();
                        intent.putExtra(KEY_RATE_ACTION, VALUE_LATER);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = getActivity().getIntent();
                        intent.putExtra(KEY_RATE_ACTION, VALUE_NO);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Intent intent = getActivity().getIntent();
        // Back press or a touch outside is treated like "maybe later". No dismiss is needed
        // because cancelling already closes the dialog.
        intent.putExtra(KEY_RATE_ACTION, VALUE_LATER);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

}
