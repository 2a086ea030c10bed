/*
 * Loads banner ads through the Ad Manager SDK, either into a view the caller supplies or into one
 * built in code with a given size and unit id. Both paths build the same request. When the
 * constructor flag is true, that request gets an AdMob network extras bundle with "npa" set to
 * "1". Each call stores its view in one shared field, overwriting the previous one.
 */
package com.tortavio.pdfcreator.ui.ads

import android.content.Context
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView

class DbdBannerAd(val npa: Boolean) {
    /**
     * Set by whichever show method ran last; reading it before either has run throws, because it
     * is lateinit.
     */
    private lateinit var mAdManagerAdView: AdManagerAdView

    fun showAd(adManagerAdView: AdManagerAdView) {
        mAdManagerAdView = adManagerAdView
        val adRequestBuilder = AdManagerAdRequest.Builder()
        if (npa) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequestBuilder.addNetworkExtrasBundle(
                AdMobAdapter::class.java,
                extras
            )
        }
        mAdManagerAdView.loadAd(adRequestBuilder.build())
    }

    fun showAdProgrammatically(
        context: Context,
        adId: String,
        bannerAdSize: AdSize = AdSize.BANNER
    ): AdManagerAdView {
        mAdManagerAdView = AdManagerAdView(context)
        mAdManagerAdView.setAdSize(bannerAdSize)
        mAdManagerAdView.adUnitId = adId

        val adRequestBuilder = AdManagerAdRequest.Builder()
        if (npa) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequestBuilder.addNetworkExtrasBundle(
                AdMobAdapter::class.java,
                extras
            )
        }
        mAdManagerAdView.loadAd(adRequestBuilder.build())

        return mAdManagerAdView
    }
}
