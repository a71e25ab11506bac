// Stand-in for the Play Billing client library (see BillingClient): told how a consume request ended.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(int responseCode, String purchaseToken);
}
