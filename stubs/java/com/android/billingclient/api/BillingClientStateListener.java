// Stand-in for the Play Billing client library (see BillingClient): the listener of the client's connection.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
