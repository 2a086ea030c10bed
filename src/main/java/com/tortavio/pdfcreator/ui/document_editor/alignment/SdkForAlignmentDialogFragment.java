/*
 * Shows a prompt, built from a layout, that offers an install action and tells a listener fragment
 * when it is taken. getInstance stores the gdpr and npa flags in the arguments and records the
 * listener as the target fragment. onCreateDialog reads the flags back, picks one of two message
 * strings by gdpr and wires the Install and Cancel buttons to onClick. The listener must be a
 * Fragment, as it is cast to one.
 */
package com.tortavio.pdfcreator.ui.document_editor.alignment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tortavio.pdfcreator.R;

public class SdkForAlignmentDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "SdkForAlignmentDialogFragment";
    private SdkForAlignmentListener listener;

    /**
     * Both flags are overwritten from the arguments when the dialog is created; only gdpr changes
     * the dialog built here.
     */
    public Boolean gdpr = false ;
    public Boolean npa  = false ;

    /**
     * The flags go into the arguments so they survive recreation. The listener is also the target
     * fragment, which onCreateDialog takes back after recreation.
     */
    public static SdkForAlignmentDialogFragment getInstance(SdkForAlignmentListener listener, Boolean gdpr, Boolean npa){

        SdkForAlignmentDialogFragment instance = new SdkForAlignmentDialogFragment();

        Bundle arg = new Bundle();
        arg.putBoolean("npa", npa);
        arg.putBoolean("gdpr", gdpr);

        instance.setArguments(arg);

        instance.listener = listener;
        instance.setTargetFragment((Fragment) listener, 0);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Taking the listener from the target fragment restores it after recreation, when the
        // field set by getInstance is gone.
        listener = (SdkForAlignmentListener) getTargetFragment();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_sdk_for_alignment, null);

        view.findViewById(R.id.cancelButton).setOnClickListener(this);
        view.findViewById(R.id.installButton).setOnClickListener(this);

        Bundle arg = getArguments();

        if(arg!=null) {
            npa  = arg.getBoolean("npa",false);
            gdpr = arg.getBoolean("gdpr",false);
        }


        TextView textView =  (TextView) view.findViewById(R.id.message);
        // LinkMovementMethod makes links in the message text clickable; it is set before either
        // message string is applied.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // With gdpr true the message switches to the gdpr variant of the text; otherwise the
        // standard text is used.
        if(gdpr){
            TextView message =  (TextView) view.findViewById(R.id.message);
            message.setText(R.string.alignment_sdk_message_gdpr);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else{
            TextView message =  (TextView) view.findViewById(R.id.message);
            message.setText(R.string.alignment_sdk_message);

        }

        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.installButton){
            // The dialog is dismissed before the listener runs. Any exception from either call is
            // ignored, so the click never propagates an error.
            try {
                dismiss();
                listener.onSdkForAlignmentSelected();
            }catch(Exception e){}
        } else if(v.getId() == R.id.cancelButton){
            try {
                dismiss();
            }catch(Exception e){}
        }
    }

    public interface SdkForAlignmentListener{
        void onSdkForAlignmentSelected();
    }
}
