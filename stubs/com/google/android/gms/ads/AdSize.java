/*
 * Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves.
 * No ad ever loads: every load reports a failure; views stay empty.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
