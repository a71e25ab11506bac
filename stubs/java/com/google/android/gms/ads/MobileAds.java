// Stand-in for the Google Mobile Ads SDK, which this build cannot get: it loads nothing and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    /**
     * Nothing to set up: the stand-in never contacts an ad server.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
