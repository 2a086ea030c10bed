/*
 * Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves.
 * No ad ever loads: every load reports a failure; views stay empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
