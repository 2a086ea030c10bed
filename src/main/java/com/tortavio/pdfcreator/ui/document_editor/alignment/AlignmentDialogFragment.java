/*
 * Shows an alignment picker dialog with three radio buttons and reports the chosen gravity code to
 * a listener fragment. getInstance stores the current gravity in the arguments and records the
 * listener as the target fragment. onCreateDialog rebuilds both from those, checks the matching
 * button and routes every click to onClick. Radio clicks update selectedGravity, Select passes it
 * to the listener and closes, and Cancel just closes. The listener passed to getInstance must be a
 * Fragment, because it is cast to one to become the target.
 */
package com.tortavio.pdfcreator.ui.document_editor.alignment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tortavio.pdfcreator.R;

public class AlignmentDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String KEY_CURRENT_GRAVITY = "currentGravity";
    public static final String FRAGMENT_TAG = "AlignmentDialogFragment";

    private OnAlignmentSelectedListener listener;
    /**
     * Gravity code reported on Select. It is seeded from the arguments in onCreateDialog and
     * changed only by radio clicks, so after recreation it goes back to the argument value.
     */
    private int selectedGravity;

    /**
     * The listener is also the target fragment, which onCreateDialog takes back after the fragment
     * is recreated. Gravity travels in the arguments and survives.
     */
    public static AlignmentDialogFragment getInstance(int gravity, OnAlignmentSelectedListener listener){
        AlignmentDialogFragment instance = new AlignmentDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_CURRENT_GRAVITY, gravity);
        instance.setArguments(args);
        instance.listener = listener;
        instance.setTargetFragment((Fragment) listener, 0);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        listener = (OnAlignmentSelectedListener) getTargetFragment();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_alignment, null);
        int gravity = getArguments().getInt(KEY_CURRENT_GRAVITY);
        selectedGravity = gravity;
        // 0 = start, 1 = center, 2 = end
        switch (gravity){
            case 0:
                RadioButton startButton = view.findViewById(R.id.startButton);
                startButton.setChecked(true);
                break;
            case 1:
                RadioButton centerButton = view.findViewById(R.id.centerButton);
                centerButton.setChecked(true);
                break;
            case 2:
                RadioButton endButton = view.findViewById(R.id.endButton);
                endButton.setChecked(true);
                break;
        }

        // The AlertDialog gets no buttons of its own, so these five listeners are the only way to
        // act on the dialog.
        view.findViewById(R.id.cancelButton).setOnClickListener(this);
        view.findViewById(R.id.selectButton).setOnClickListener(this);
        view.findViewById(R.id.startButton).setOnClickListener(this);
        view.findViewById(R.id.centerButton).setOnClickListener(this);
        view.findViewById(R.id.endButton).setOnClickListener(this);

        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.startButton){
            // The checked test guards the update, so a code is recorded only when the button is
            // checked after the click.
            if(((RadioButton) v).isChecked()){
                selectedGravity = 0;
            }
        } else if(v.getId() == R.id.centerButton){
            if(((RadioButton) v).isChecked()){
                selectedGravity = 1;
            }
        } else if(v.getId() == R.id.endButton){
            if(((RadioButton) v).isChecked()){
                selectedGravity = 2;
            }
        } else if(v.getId() == R.id.selectButton){
            // With no listener Select just closes the dialog.
            if(listener != null){
                listener.onAlignmentSelected(selectedGravity);
            }
            dismiss();
        } else if(v.getId() == R.id.cancelButton){
            dismiss();
        }
    }

    public interface OnAlignmentSelectedListener{
        void onAlignmentSelected(int gravity);
    }
}
