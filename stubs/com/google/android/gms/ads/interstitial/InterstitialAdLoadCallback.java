/*
 * Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves.
 * No ad ever loads: every load reports a failure; views stay empty.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
