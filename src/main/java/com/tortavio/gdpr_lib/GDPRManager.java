package com.tortavio.gdpr_lib;

import android.content.Context;
import android.os.Build;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Process-wide holder of consent state. Each consent short is -2 before it is read from
 * preferences, -1 when no choice is stored, 0 when denied and 1 when allowed.
 */
public class GDPRManager {
    /**
     * Matched against Locale.getCountry() values; a locale with no country gives an empty string,
     * which never matches.
     */
    public static final List<String> EU_COUNTRY_CODES = new ArrayList<>(Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB"));
    public static GDPRManager sharedInstance;
    public short analyticsConsent;
    public short crashReportsConsent;
    public short personalizedAdsConsent;
    public short gdprRequired;
    public boolean paidVersion;

    /**
     * Created on first use; after destroy() the next call builds a fresh instance that reloads
     * everything from preferences.
     */
    public static GDPRManager instance() {
        if (sharedInstance == null) {
            sharedInstance = new GDPRManager();
        }
        return sharedInstance;
    }

    public GDPRListener listener;

    public GDPRManager() {
        // -2: not loaded from preferences yet, -1: no choice stored
        analyticsConsent = -2;
        crashReportsConsent = -2;
        personalizedAdsConsent = -2;
        paidVersion = false;
        // -1: not determined yet
        gdprRequired = -1;
    }

    /**
     * The in-memory value and the stored value are updated together, so later reads need no
     * reload.
     */
    public final void setAnalyticsConsent(Context context, boolean allowed) {
        analyticsConsent = (short) (allowed ? 1 : 0);
        SharedPrefsUtils.saveAnalyticsConsent(context,analyticsConsent);
    }

    public final void setCrashReportsConsent(Context context, boolean allowed) {
        crashReportsConsent = (short) (allowed ? 1 : 0);
        SharedPrefsUtils.saveCrashReportsConsent(context,crashReportsConsent);
    }

    public final void setPaidVersion(Context context, boolean paid) {
        paidVersion = paid;
        SharedPrefsUtils.savePaidVersion(context,paidVersion);
    }

    public final void setPersonalizedAdsConsent(Context context, boolean allowed) {
        personalizedAdsConsent = (short) (allowed ? 1 : 0);
        SharedPrefsUtils.savePersonalizedAdsConsent(context,personalizedAdsConsent);
    }

    /**
     * Only the static reference is cleared; code still holding the old instance keeps its cached
     * values.
     */
    public void destroy() {
        sharedInstance = null;
        listener = null;
    }

    public UUID getUserId(Context context) {
        return SharedPrefsUtils.loadUserId(context);
    }

    /**
     * Preferences are read only on the first call; later calls return the cached value.
     */
    public boolean isAnalyticsAllowed(Context context) {
        if (analyticsConsent == -2) {
            analyticsConsent = SharedPrefsUtils.loadAnalyticsConsent(context);
        }
        return analyticsConsent == 1;
    }

    public boolean isCrashReportsAllowed(Context context) {
        if (crashReportsConsent == -2) {
            crashReportsConsent = SharedPrefsUtils.loadCrashReportsConsent(context);
        }
        return crashReportsConsent == 1;
    }

    /**
     * Unlike the consent getters, this reads preferences on every call.
     */
    public boolean isPaidVersion(Context context) {
        paidVersion = SharedPrefsUtils.loadPaidVersion(context);
        return paidVersion;
    }

    public boolean isPersonalizedAds(Context context) {
        if (personalizedAdsConsent == -2) {
            personalizedAdsConsent = SharedPrefsUtils.loadPersonalizedAdsConsent(context);
        }
        return personalizedAdsConsent == 1;
    }

    /**
     * Computed once per instance. Example: locales en-US and de-DE give [US, DE]; DE is kept, so
     * consent is required. When no locale matches, all three consents are saved as allowed.
     */
    public boolean needGDPR(Context context) {
        if (gdprRequired == -1) {
            List<String> countryCodes = new ArrayList<>();
            // Below API 24 only the primary locale is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                for (int i = 0; i < context.getResources().getConfiguration().getLocales().size(); i++) {
                    countryCodes.add(context.getResources().getConfiguration().getLocales().get(i).getCountry());
                }
            } else {
                countryCodes.add(context.getResources().getConfiguration().locale.getCountry());
            }
            countryCodes.retainAll(EU_COUNTRY_CODES);
            gdprRequired = (short) (!countryCodes.isEmpty() ? 1 : 0);
            if (gdprRequired == 0) {
                setAnalyticsConsent(context, true);
                setCrashReportsConsent(context, true);
                setPersonalizedAdsConsent(context, true);
            }
        }
        return gdprRequired == 1;
    }

    public void setConsent(Context context, boolean analyticsCheckBox, boolean crashReportCheckBox, boolean personalizedAds, boolean paidVersion) {
        setAnalyticsConsent(context, analyticsCheckBox);
        setCrashReportsConsent(context, crashReportCheckBox);
        setPersonalizedAdsConsent(context, personalizedAds);
        setPaidVersion(context, paidVersion);
        // The listener fires once and is then cleared, so a second setConsent without a new
        // listener notifies nobody.
        if (listener != null) {
            listener.onConsentChange(analyticsCheckBox, crashReportCheckBox, personalizedAds);
            listener = null;
        }
    }

    public void showDialog(FragmentManager fragmentManager, boolean adMob, boolean googleAnalytics, boolean firebase, boolean crashlytics, GDPRListener gdprListener) {
        listener = gdprListener;
        // Prevents a second dialog when one is already attached, for example after recreation; the
        // listener is still replaced.
        if (fragmentManager.findFragmentByTag(GDPR2DialogFragment.FRAGMENT_TAG) == null) {
            GDPR2DialogFragment.instance(adMob, googleAnalytics, firebase, crashlytics).show(fragmentManager, GDPR2DialogFragment.FRAGMENT_TAG);
        }
    }

    /**
     * Reports consent straight away when it is not required or all three choices are already
     * stored, and shows the dialog otherwise. The paid-version flag plays no part in this
     * decision.
     */
    public void start(Context context, FragmentManager fragmentManager, boolean adMob, boolean googleAnalytics, boolean firebase, boolean crashlytics, GDPRListener gdprListener) {
        listener = gdprListener;
        if (needGDPR(context)) {
            // Called only to load the cached values. Without this a value still at -2 would pass
            // the -1 check and be reported as denied without showing the dialog.
            isAnalyticsAllowed(context);
            isCrashReportsAllowed(context);
            isPersonalizedAds(context);
            if (!(analyticsConsent == -1 || crashReportsConsent == -1 || personalizedAdsConsent == -1)) {
                if (listener != null) {
                    listener.onConsentChange(analyticsConsent == 1, crashReportsConsent == 1, personalizedAdsConsent == 1);
                    listener = null;
                }
                return;
            }
            showDialog(fragmentManager, adMob, googleAnalytics, firebase, crashlytics, listener);
        } else if (listener != null) {
            listener.onConsentChange(true, true, true);
            listener = null;
        }
    }

    public interface GDPRListener {
        void onConsentChange(boolean analyticsAllowed, boolean crashReportsAllowed, boolean personalizedAds);
    }
}
