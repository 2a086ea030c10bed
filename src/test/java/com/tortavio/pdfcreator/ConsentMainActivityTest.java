package com.tortavio.pdfcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.tortavio.pdfcreator.ui.file_list.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Resetting consent from the menu, and the GDPR rules of the consent gate. */
@RunWith(RobolectricTestRunner.class)
public class ConsentMainActivityTest {
    /**
     * The main looper is paused in these tests, so posted work such as consent callbacks and the
     * start of MainActivity runs only when this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes the IAB TCF keys the consent gate reads; commit() writes at once, so they are there
     * before the activity is built. gdprApplies 1 makes GDPR apply, and each character of
     * purposeConsents is one purpose: '1' consented, '0' refused.
     */
    private static void storeTcf(String purposeConsents) {
        Context context = ApplicationProvider.getApplicationContext();
        // The vendor string is 755 '1' characters; the empty char array is all '\0', and each is
        // replaced.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_TCString", "tc").putString("IABTCF_PurposeConsents", purposeConsents)
                .putString("IABTCF_VendorConsents", new String(new char[755]).replace('\0', '1')).commit();
    }

    @Test
    public void resetConsentClearsWelcomeTextAndReopensMainActivity() {
        ActivityController<ConsentMainActivity> controller = Robolectric.buildActivity(ConsentMainActivity.class).setup();
        idle();
        ConsentMainActivity consent = controller.get();
        // With no TCF data stored, the gate opens MainActivity straight away.
        assertEquals(MainActivity.class.getName(), shadowOf(consent).getNextStartedActivity().getComponent().getClassName());

        // The menu's "GDPR compliance" reaches the running gate through onNewIntent
        controller.newIntent(new Intent(consent, ConsentMainActivity.class).putExtra("resetConsent", true));
        // The welcome text is cleared inside onNewIntent itself, before the looper runs.
        assertEquals("", ((TextView) consent.findViewById(R.id.welcomeText)).getText().toString());
        idle();
        Intent again = shadowOf(consent).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // The default is true, so a missing extra fails here as well.
        assertFalse(again.getBooleanExtra("gdpr", true));
    }

    @Test
    public void gdprWithAdsConsentOpensMainActivityWithGdprExtra() {
        // Every purpose consented: gdpr is set, and npa is false (its default of true catches a
        // missing extra).
        storeTcf("1111111111");
        ConsentMainActivity consent = Robolectric.buildActivity(ConsentMainActivity.class).setup().get();
        idle();
        Intent main = shadowOf(consent).getNextStartedActivity();
        assertTrue(main.getBooleanExtra("gdpr", false));
        assertFalse(main.getBooleanExtra("npa", true));
    }

    @Test
    public void gdprWithoutAdsConsentShowsTheConsentDialogInstead() {
        // Every purpose refused: nothing is started, and the consent dialog is shown instead.
        storeTcf("0000000000");
        ConsentMainActivity consent = Robolectric.buildActivity(ConsentMainActivity.class).setup().get();
        idle();
        assertNull(shadowOf(consent).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(consent.getString(R.string.consent_dialog_message), shadowOf(dialog).getMessage().toString());
    }
}
