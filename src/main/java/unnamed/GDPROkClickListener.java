package unnamed;

import android.view.View;

import com.tortavio.gdpr_lib.GDPRDialogFragment;
import com.tortavio.gdpr_lib.GDPRManager;

/** OK button of GDPRDialogFragment: stores the ticked choices and closes the dialog. */
public class GDPROkClickListener implements View.OnClickListener {
    private final GDPRDialogFragment dialog;

    public GDPROkClickListener(GDPRDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        GDPRManager.instance().setConsent(dialog.getActivity().getApplicationContext(),
                GDPRDialogFragment.getAnalyticsCheckBox(dialog).isChecked(),
                GDPRDialogFragment.getCrashReportCheckBox(dialog).isChecked(),
                GDPRDialogFragment.getPersonalizedAdsButton(dialog).isChecked(),
                GDPRDialogFragment.getPaidVersionButton(dialog).isChecked());
        dialog.dismiss();
    }
}
