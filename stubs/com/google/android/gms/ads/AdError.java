/*
 * Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves.
 * No ad ever loads: every load reports a failure; views stay empty.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
