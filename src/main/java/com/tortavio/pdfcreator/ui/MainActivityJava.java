/*
 * Screen that shows a banner ad and an interstitial ad and sets up Firebase Analytics. onCreate
 * reads the npa flag from the launching intent before startAds, because both ad objects are built
 * with that flag. It also inflates the layout before startAds, because startAds looks up the
 * banner view and the button in that layout. The interstitial is loaded as the screen opens and is
 * shown only when the button is tapped.
 */
package com.tortavio.pdfcreator.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tortavio.pdfcreator.ConsentMainActivity;
import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.ads.DbdBannerAd;
import com.tortavio.pdfcreator.ui.ads.DbdInterAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivityJava extends AppCompatActivity {

    Boolean npa = false;
    DbdBannerAd dbdBannerAd;
    DbdInterAd dbdInterAd;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false when the launching intent carries no "npa" extra.
        npa = getIntent().getBooleanExtra("npa", false);

        // Must run before startAds, or findViewById would return null for the ad view and the
        // button.
        setContentView(R.layout.activity_main_java);

        startAds();

        startFirebase();
    }

    private void startAds() {
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        //start ads
        dbdBannerAd = new DbdBannerAd(npa);
        dbdBannerAd.showAd(findViewById(R.id.adManagerAdView));

        // The interstitial is created with the same npa flag as the banner, so both ads follow one
        // choice.
        dbdInterAd = new DbdInterAd("/6499/example/interstitial", npa);
        // Loading starts here so an ad may already be ready by the time the user taps the button.
        dbdInterAd.loadInterstitial(this);

        findViewById(R.id.interButton).setOnClickListener(
                view -> dbdInterAd.showInterstitial(this, () -> null));
    }

    private void startFirebase() {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

// Set a user property to categorize the user.
        mFirebaseAnalytics.setUserProperty("favorite_food", "pizza");
    }

    private void privacyPolicyActivity() {
        Intent privacyActivityIntent = new Intent(getBaseContext(), PrivacyPolicyActivity.class);
        startActivity(privacyActivityIntent);
    }

    private void consentActivity() {
        Intent consentActivityIntent = new Intent(this, ConsentMainActivity.class);
        consentActivityIntent.putExtra("resetConsent", true);
        startActivity(consentActivityIntent);
    }
}
