package app.billing;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases found by the last query of the BillingManager that owns this store.
 */
public class PurchaseStore {

    private final BillingManager manager;
    private List<Purchase> purchases = new ArrayList<>();

    PurchaseStore(BillingManager manager) {
        this.manager = manager;
    }

    void setPurchases(List<Purchase> purchases) {
        this.purchases = purchases;
    }

    /**
     * Returns null when the sku was not bought.
     */
    public Purchase getPurchase(String sku) {
        return BillingManager.findPurchase(purchases, sku);
    }

    public void consumePurchase(String purchaseToken) {
        manager.consumePurchase(purchaseToken);
    }
}
