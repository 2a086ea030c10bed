/*
 * Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves.
 * No ad ever loads: every load reports a failure; views stay empty.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
