package com.tortavio.pdfcreator.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the user's consent choices that a consent SDK stores as IAB TCF v2 values (IABTCF_*) in the
 * default SharedPreferences. With none stored, GDPR does not apply and no choice exists.
 */
public final class PrivacyUtils {
    // Google's vendor id in the IAB Global Vendor List
    private static final int GOOGLE_VENDOR_ID = 755;

    private PrivacyUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isGdprApplicable(Context context) {
        // A missing key reads as 0, so with no stored value GDPR counts as not applicable.
        return prefs(context).getInt("IABTCF_gdprApplies", 0) == 1;
    }

    public static boolean hasStoredConsent(Context context) {
        return !prefs(context).getString("IABTCF_TCString", "").isEmpty();
    }

    /** Limited ads: storage on the device (purpose 1), and basic ads, measurement, research and development (2, 7, 9, 10). */
    public static boolean canShowAds(Context context) {
        // Purpose 1 needs consent; legitimate interest is not enough for it.
        return hasConsent(context, 1) && hasConsentOrInterest(context, 2, 7, 9, 10);
    }

    /** Personalised ads also need consent to the ads profile and its use (purposes 3 and 4). */
    public static boolean canShowPersonalizedAds(Context context) {
        return hasConsent(context, 1, 3, 4) && hasConsentOrInterest(context, 2, 7, 9, 10);
    }

    private static boolean hasConsent(Context context, int... purposes) {
        SharedPreferences prefs = prefs(context);
        // The vendor consent bit for GOOGLE_VENDOR_ID is required before any purpose is checked.
        if (!isSet(prefs.getString("IABTCF_VendorConsents", ""), GOOGLE_VENDOR_ID))
            return false;
        String consents = prefs.getString("IABTCF_PurposeConsents", "");
        for (int purpose : purposes)
            if (!isSet(consents, purpose))
                return false;
        return true;
    }

    private static boolean hasConsentOrInterest(Context context, int... purposes) {
        SharedPreferences prefs = prefs(context);
        String consents = prefs.getString("IABTCF_PurposeConsents", "");
        String interests = prefs.getString("IABTCF_PurposeLegitimateInterests", "");
        boolean vendorConsent = isSet(prefs.getString("IABTCF_VendorConsents", ""), GOOGLE_VENDOR_ID);
        boolean vendorInterest = isSet(prefs.getString("IABTCF_VendorLegitimateInterests", ""), GOOGLE_VENDOR_ID);
        // Each purpose needs either purpose consent with vendor consent, or purpose interest with
        // vendor interest. Consent on one side and interest on the other does not count.
        for (int purpose : purposes)
            if (!(isSet(consents, purpose) && vendorConsent) && !(isSet(interests, purpose) && vendorInterest))
                return false;
        return true;
    }

    // The TCF strings hold one '0'/'1' per purpose or vendor, the first character for number 1.
    private static boolean isSet(String bits, int number) {
        // An empty or short string reads as not set. E.g. number 10 in a string of length 9 is
        // false.
        return bits.length() >= number && bits.charAt(number - 1) == '1';
    }
}
