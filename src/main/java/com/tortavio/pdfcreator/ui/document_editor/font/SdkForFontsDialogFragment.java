/*
 * Shows a prompt about fonts that can offer an install action, telling a listener fragment when it
 * is taken. getInstance stores the gdpr, npa and showSDK flags in the arguments and records the
 * listener as the target fragment, which must therefore be a Fragment. onCreateDialog reads the
 * flags back, chooses the message text by gdpr, and shows or hides the message and Install button
 * by showSDK. onClick handles Install and Cancel.
 */
package com.tortavio.pdfcreator.ui.document_editor.font;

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

public class SdkForFontsDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "SdkForFontsDialogFragment";
    private SdkForFontsListener listener;

    public Boolean gdpr = false;
    public Boolean npa = false;

    private static final String KEY_SHOW_SDK_OPTION = "showSDKOption";
    /**
     * Read from the arguments; when false, the message and Install button are hidden, leaving
     * Cancel.
     */
    private boolean showSDKOption;
    public static SdkForFontsDialogFragment getInstance(Boolean gdpr,Boolean npa,  SdkForFontsListener listener, boolean showSDK){
        SdkForFontsDialogFragment instance = new SdkForFontsDialogFragment();

        Bundle arg = new Bundle();
        arg.putBoolean(KEY_SHOW_SDK_OPTION, showSDK);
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
        // Taken from the target fragment so the listener is back after the fragment is recreated.
        listener = (SdkForFontsListener) getTargetFragment();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_sdk_for_fonts, null);
        view.findViewById(R.id.cancelButton).setOnClickListener(this);
        view.findViewById(R.id.installButton).setOnClickListener(this);
        TextView textView =  (TextView) view.findViewById(R.id.messageSdk);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        View myButton = view.findViewById(R.id.installButton);


        Bundle arg = getArguments();

        // Without arguments all three flags stay false, so the standard message is chosen and the
        // install option is hidden.
        if(arg!=null) {
            npa = arg.getBoolean("npa",false);
            gdpr = arg.getBoolean("gdpr",false);
            showSDKOption = arg.getBoolean(KEY_SHOW_SDK_OPTION);
        }

        if(gdpr){
            TextView message =  (TextView) view.findViewById(R.id.messageSdk);
            message.setText(R.string.sdk_and_fonts_message_sdk_gdpr);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

        }
        else {
            TextView message =  (TextView) view.findViewById(R.id.messageSdk);
            message.setText(R.string.sdk_and_fonts_message_sdk);
        }

        // Visibility is set on the same message view whose text was chosen above, so with
        // showSDKOption false the chosen text is never seen.
        if (showSDKOption) {
            textView.setVisibility(View.VISIBLE);
            myButton.setVisibility(View.VISIBLE);
        }
        else{
            textView.setVisibility(View.GONE);
            myButton.setVisibility(View.GONE);
        }


        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.installButton){
            // Unlike the alignment dialog, the listener runs before dismiss. Its exceptions are
            // ignored so that dismiss still happens.
            try {
                // A null listener also ends in this catch, so Install then just closes the dialog.
                listener.onSdkSelected();
            }catch(Exception e){}
            dismiss();
        } else if(v.getId() == R.id.cancelButton){
            dismiss();
        }
    }

    public interface SdkForFontsListener{
        void onSdkSelected();
    }
}
