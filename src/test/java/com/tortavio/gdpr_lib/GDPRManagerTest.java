package com.tortavio.gdpr_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GDPRManagerTest {
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private final FragmentManager fragments = activity.getSupportFragmentManager();
    private boolean[] told;

    @After
    public void tearDown() {
        // GDPRManager is a singleton; destroying it keeps one test's state from reaching the next.
        GDPRManager.instance().destroy();
    }

    private Dialog shown(String tag) {
        // Fragment transactions and dialogs run on the main looper, so it is drained before
        // looking.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) fragments.findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    private void start() {
        told = null;
        // The callback keeps its three values in the order analytics, crash reports, personalized
        // ads, as the later checks read them back.
        GDPRManager.instance().start(activity, fragments, true, true, false, true, (a, c, p) -> told = new boolean[]{a, c, p});
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void choiceMadeInTheDialogIsStoredAndReadBack() {
        start();
        Dialog dialog = shown(GDPR2DialogFragment.FRAGMENT_TAG);
        dialog.findViewById(R.id.analyticsCheckBox).performClick();
        dialog.findViewById(R.id.personalizedAdsButton).performClick();
        dialog.findViewById(R.id.okButton).performClick();
        assertNull(shown(GDPR2DialogFragment.FRAGMENT_TAG));
        assertEquals("[true, false, true]", Arrays.toString(told));

        // A fresh instance must read the choice back from storage, not from memory.
        GDPRManager.instance().destroy();
        Context context = activity.getApplicationContext();
        assertTrue(GDPRManager.instance().isAnalyticsAllowed(context));
        assertFalse(GDPRManager.instance().isCrashReportsAllowed(context));
        assertTrue(GDPRManager.instance().isPersonalizedAds(context));
        assertFalse(GDPRManager.instance().isPaidVersion(context));
        // A stored choice is reported at once, without the dialog
        start();
        assertNull(shown(GDPR2DialogFragment.FRAGMENT_TAG));
        assertEquals("[true, false, true]", Arrays.toString(told));
    }

    @Test
    public void outsideTheEuEverythingIsAllowedWithoutDialog() {
        // Robolectric's default locale is outside the EU.
        start();
        assertNull(shown(GDPR2DialogFragment.FRAGMENT_TAG));
        assertEquals("[true, true, true]", Arrays.toString(told));
        assertTrue(GDPRManager.instance().isPersonalizedAds(activity));
    }

    @Test
    public void admobTextMatchesTheEnabledServices() {
        int[] texts = {R.id.textAdmobGaCrashlytics, R.id.textAdmobGa, R.id.textAdmobFirebaseCrashlytics,
                R.id.textAdmobFirebase, R.id.textAdmobCrashlytics, R.id.textAdmob};
        // adMob, googleAnalytics, firebase, crashlytics -> index of the visible text (-1: none)
        boolean[][] flags = {{true, true, true, true}, {true, true, false, false}, {true, false, true, true},
                {true, false, true, false}, {true, false, false, true}, {true, false, false, false}, {false, true, true, true}};
        // Case 6 has adMob off, so none of the texts is shown.
        int[] expected = {0, 1, 2, 3, 4, 5, -1};
        for (int i = 0; i < flags.length; i++) {
            boolean[] f = flags[i];
            GDPRManager.instance().showDialog(fragments, f[0], f[1], f[2], f[3], null);
            Dialog dialog = shown(GDPR2DialogFragment.FRAGMENT_TAG);
            for (int t = 0; t < texts.length; t++) {
                assertEquals("case " + i + " text " + t, t == expected[i] ? View.VISIBLE : View.GONE,
                        dialog.findViewById(texts[t]).getVisibility());
            }
            // Closing each dialog lets the next showDialog make a new one with its own flags.
            dialog.findViewById(R.id.okButton).performClick();
            assertNull(shown(GDPR2DialogFragment.FRAGMENT_TAG));
        }
    }

    @Test
    public void firstDialogVersionShowsPartnerLinksAndStoresPaidVersion() {
        GDPRDialogFragment.instance().show(fragments, GDPRDialogFragment.FRAGMENT_TAG);
        Dialog dialog = shown(GDPRDialogFragment.FRAGMENT_TAG);
        dialog.findViewById(R.id.linkText).performClick();
        AlertDialog links = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The links dialog lists four partners; the first one opens R.string.admob_link.
        assertEquals(4, links.getListView().getCount());
        shadowOf(links).clickOnItem(0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(activity.getString(R.string.admob_link), opened.getDataString());

        dialog.findViewById(R.id.paidVersionButton).performClick();
        dialog.findViewById(R.id.okButton).performClick();
        assertNull(shown(GDPRDialogFragment.FRAGMENT_TAG));
        // The paid-version choice is stored once OK is pressed.
        assertTrue(GDPRManager.instance().isPaidVersion(activity));
    }
}
