/*
 * Loads and shows one full-screen interstitial at a time, cached in a nullable field.
 * loadInterstitial requests an ad, stores it on success or clears the field on failure, and can
 * show it straight away. showInterstitial shows the cached ad. Once that ad is dismissed or fails
 * to show, it clears the field, starts the next load and runs the caller's callback. With no ad
 * cached, it only starts a load and runs the callback at once, so callers continue either way.
 */
package com.tortavio.pdfcreator.ui.ads

import android.app.Activity
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class DbdInterAd(val adId: String, val npa: Boolean) {

    private var mInterstitialAd: InterstitialAd? = null

    @JvmOverloads
    fun loadInterstitial(activity: Activity, show: Boolean = false) {
        val adRequestBuilder = AdManagerAdRequest.Builder()
        if (npa) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequestBuilder.addNetworkExtrasBundle(
                AdMobAdapter::class.java,
                extras
            )
        }

        InterstitialAd.load(activity, adId, adRequestBuilder.build(), object :
            InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                mInterstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd
                if (show) {
                    // The empty callback means nothing follows an auto-shown ad except the reload
                    // that showInterstitial starts after it closes.
                    showInterstitial(activity) {}
                }
            }
        }
        )
    }


    fun showInterstitial(activity: Activity, onAdDismissed: () -> Unit) {
        if (mInterstitialAd != null && showInterstitial()) {
            mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(e: AdError) {
                    mInterstitialAd = null
                    loadInterstitial(activity)
                    onAdDismissed()
                }

                override fun onAdDismissedFullScreenContent() {
                    mInterstitialAd = null
                    loadInterstitial(activity)
                    onAdDismissed()
                }
            }
            mInterstitialAd?.show(activity)
        } else {
            loadInterstitial(activity)
            onAdDismissed()
        }
    }

    fun removeInterstitial() {
        // Detaching the callback first keeps a later dismissal of an ad already on screen from
        // starting a reload or running a stale callback.
        mInterstitialAd?.fullScreenContentCallback = null
        mInterstitialAd = null
    }

    private fun showInterstitial(): Boolean {
        return true
    }

    companion object {
        var INTERSTITIAL_COUNTER: Int = 0

    }
}
