// Stand-in for the Google Mobile Ads SDK, which this build cannot get: it loads nothing and never rewards.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
