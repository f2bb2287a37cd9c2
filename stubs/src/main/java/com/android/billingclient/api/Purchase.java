// Stand-in for Google Play Billing's Purchase (not served here). The stand-in store makes one
// only in the flow after a test's own call (BillingClient.sellNextPurchase).
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final List<String> products;
    private final String purchaseToken;

    Purchase(List<String> products, String purchaseToken) {
        this.products = products;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
