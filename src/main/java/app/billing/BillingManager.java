package app.billing;

import android.app.Activity;

import app.base.Notifier;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play billing client for the activity it is attached to. Each time the purchases are
 * queried, listeners get HINT_PURCHASES_UPDATED with the List of Purchase that the store holds.
 */
public class BillingManager extends Notifier implements PurchasesUpdatedListener, ConsumeResponseListener {

    public static final int HINT_PURCHASES_UPDATED = 2;

    private final PurchaseStore purchaseStore = new PurchaseStore(this);
    private BillingClient billingClient;
    private Activity activity;

    public void attachActivity(Activity activity) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    reload();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Queries the in-app and subscription purchases. Nothing is reported while the client is not
     * connected or a query fails.
     */
    public void reload() {
        if (billingClient == null || !billingClient.isReady()) return;

        List<Purchase> purchases = new ArrayList<>();
        for (String skuType : new String[] {BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
            if (result.getResponseCode() != BillingClient.BillingResponse.OK) return;
            purchases.addAll(result.getPurchasesList());
        }
        purchaseStore.setPurchases(purchases);
        notifyListeners(HINT_PURCHASES_UPDATED, purchases, null);
    }

    /**
     * The result arrives in onPurchasesUpdated; a sku ending in "_sub" is a subscription.
     */
    public void launchPurchase(String sku) {
        if (billingClient == null || activity == null) return;

        String skuType = sku.endsWith("_sub") ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build();
        billingClient.launchBillingFlow(activity, params);
    }

    void consumePurchase(String purchaseToken) {
        if (billingClient == null) return;

        billingClient.consumeAsync(purchaseToken, this);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Only a completed purchase changes what the store holds; it is read back with a query.
        if (responseCode == BillingClient.BillingResponse.OK) {
            reload();
        }
    }

    @Override
    public void onConsumeResponse(int responseCode, String purchaseToken) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            reload();
        }
    }

    public PurchaseStore getPurchaseStore() {
        return purchaseStore;
    }

    /**
     * Returns the purchase of the given sku in the list, or null.
     */
    public static Purchase findPurchase(List<Purchase> purchases, String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Lets go of the activity; no purchase flow can be launched after this.
     */
    public void release() {
        activity = null;
    }

    public void destroy() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        billingClient = null;
    }
}
