// Stand-in for the Google Mobile Ads SDK, which this build cannot get: it loads nothing and shows nothing.
package com.google.android.gms.ads;

/**
 * An ad request that carries nothing.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
