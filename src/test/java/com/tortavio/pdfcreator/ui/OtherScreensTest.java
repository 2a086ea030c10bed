package com.tortavio.pdfcreator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.file_list.HuaweiDialogFragment;
import com.tortavio.pdfcreator.ui.file_list.SDKDialogFragment;
import com.tortavio.pdfcreator.ui.file_list.print.SdkForPrintDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screens nothing in the menus opens still start and work. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /** A host for the dialogs, as the activity that would show them. */
    public static class Host extends AppCompatActivity implements SDKDialogFragment.SdkListener,
            HuaweiDialogFragment.HuaweiListener, SdkForPrintDialogFragment.SdkForPrintListener {
        /**
         * Each callback appends one word, so the final string shows which callbacks ran and in
         * what order.
         */
        String answer = "";

        public void onSdkSelected() { answer += "sdk "; }
        public void onCancelSelected(boolean show) { answer += "cancel "; }
        public void onHuaweiOkClicked(boolean dontShow) { answer += "huawei "; }
        public void onSdkForPrintSelected() { answer += "print "; }
    }

    @Test
    public void mainActivityJavaShowsItsBannerAndInterstitialButton() {
        MainActivityJava activity = Robolectric.buildActivity(MainActivityJava.class).setup().get();
        assertNotNull(activity.findViewById(R.id.adManagerAdView));
        // Only checks that the click does not throw.
        activity.findViewById(R.id.interButton).performClick();
    }

    @Test
    public void privacyPolicyShowsTheEnglishText() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        // The WebView is the only child set on the content root.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String data = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(data, data.contains("Privacy"));
        // The placeholder must have been replaced before the page was loaded.
        assertTrue(data, !data.contains("STATS_ID"));
    }

    @Test
    public void sdkHuaweiAndPrintDialogsAnswerTheirHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SDKDialogFragment.getInstance().show(host.getSupportFragmentManager(), SDKDialogFragment.FRAGMENT_TAG);
        HuaweiDialogFragment.getInstance().show(host.getSupportFragmentManager(), HuaweiDialogFragment.FRAGMENT_TAG);
        // With these arguments the dialog shows the GDPR message, which is checked below.
        SdkForPrintDialogFragment print = SdkForPrintDialogFragment.getInstance(host, true, false);
        print.show(host.getSupportFragmentManager(), SdkForPrintDialogFragment.FRAGMENT_TAG);
        // The three show() calls are committed only when the looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = print.getDialog().findViewById(R.id.message);
        assertEquals(host.getText(R.string.print_sdk_message_gdpr).toString(), message.getText().toString());
        // The click order here (print, sdk, huawei) is the order expected in the answer string.
        print.getDialog().findViewById(R.id.installButton).performClick();
        ((androidx.fragment.app.DialogFragment) host.getSupportFragmentManager().findFragmentByTag(SDKDialogFragment.FRAGMENT_TAG))
                .getDialog().findViewById(R.id.okButton).performClick();
        ((androidx.fragment.app.DialogFragment) host.getSupportFragmentManager().findFragmentByTag(HuaweiDialogFragment.FRAGMENT_TAG))
                .getDialog().findViewById(R.id.okButton).performClick();
        assertEquals("print sdk huawei ", host.answer);
    }

    @Test
    public void printDialogStillAnswersItsHostAfterARotation() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        SdkForPrintDialogFragment.getInstance(controller.get(), false, false)
                .show(controller.get().getSupportFragmentManager(), SdkForPrintDialogFragment.FRAGMENT_TAG);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys this Host and builds a new one. The restored dialog must call the
        // new host, whose answer starts empty.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.fragment.app.DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(SdkForPrintDialogFragment.FRAGMENT_TAG))
                .getDialog().findViewById(R.id.installButton).performClick();
        // controller.get() is now the new Host, not the one that showed the dialog.
        assertEquals("print ", controller.get().answer);
    }
}
