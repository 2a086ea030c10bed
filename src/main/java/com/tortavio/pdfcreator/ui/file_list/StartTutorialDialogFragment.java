/*
 * Offers to start the introduction tutorial in a dialog. onAttach keeps the host as the listener,
 * and the positive button calls onStartTutorial before closing the dialog. The negative button
 * does nothing beyond the automatic close, and the skip text in the layout gets a vector icon at
 * its end.
 */
package com.tortavio.pdfcreator.ui.file_list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.tortavio.pdfcreator.R;

/**
 * Requires the host context to implement StartTutorialDialogFragmentListener.
 */
public class StartTutorialDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = StartTutorialDialogFragment.class.getSimpleName();
    private StartTutorialDialogFragmentListener listener;

    public static StartTutorialDialogFragment getInstance() {
        return new StartTutorialDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (StartTutorialDialogFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement StartTutorialDialogFragmentListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.introduction));
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_start_tutorial, null);
        TextView skipTutorialTextView = contentView.findViewById(R.id.textView2);
        // VectorDrawableCompat loads the vector icon with the text view's theme. It goes in the
        // end slot, so it sits after the text and follows layout direction.
        Drawable img = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_skip_white, skipTutorialTextView.getContext().getTheme());
        skipTutorialTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, img, null);
        builder.setView(contentView)
                .setPositiveButton(R.string.start_tutorial, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The host is notified first and may already have removed this fragment,
                        // hence the isAdded check.
                        listener.onStartTutorial();
                        if (isAdded()) {
                            // This variant does not throw if the host has already saved its state.
                            dismissAllowingStateLoss();
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // An empty listener still adds the button, and AlertDialog closes itself after any of
            // its buttons is pressed.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }

    public interface StartTutorialDialogFragmentListener {
        void onStartTutorial();
    }
}
