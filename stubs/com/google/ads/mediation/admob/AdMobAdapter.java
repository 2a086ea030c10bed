/*
 * Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves.
 * No ad ever loads: every load reports a failure; views stay empty.
 */
package com.google.ads.mediation.admob;

/** Names the AdMob network when a request carries network extras. */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
