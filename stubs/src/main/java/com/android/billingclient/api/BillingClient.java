// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), which no
// registry here serves: a store where nothing was bought unless a test sold it. A purchase flow
// ends without a purchase (USER_CANCELED), except the one flow after a test's own
// sellNextPurchase call, which buys that product; purchases queries answer every purchase made
// in the process, whichever client asks. The store's server side (isSold) confirms the purchase
// tokens it issued.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_DISCONNECTED = -1;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    /** The product the next purchase flow buys: set only by a test's own call, used once. */
    private static String productForSale;
    /** Purchase tokens the store issued, with their product. */
    private static final Map<String, String> sold = new HashMap<>();
    /** The purchases the store made in the process, listed to every client. */
    private static final ArrayList<Purchase> purchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    /** A test's own call: the next purchase flow buys this product. */
    public static synchronized void sellNextPurchase(String productId) {
        productForSale = productId;
    }

    /** The store's check of a purchase token: true when it issued the token for the product. */
    public static synchronized boolean isSold(String purchaseToken, String productId) {
        return productId.equals(sold.get(purchaseToken));
    }

    /** For tests: a store where nothing was bought yet (the tokens it issued stay confirmed). */
    public static synchronized void clearPurchases() {
        purchases.clear();
    }

    private static synchronized Purchase sell() {
        if (productForSale == null) return null;
        Purchase purchase = new Purchase(Collections.singletonList(productForSale), "standin-purchase-" + (sold.size() + 1));
        sold.put(purchase.getPurchaseToken(), productForSale);
        purchases.add(purchase);
        productForSale = null;
        return purchase;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /** Every purchase made in the process, whichever client made it (products are subscriptions here). */
    public void queryPurchasesAsync(String productType, final PurchasesResponseListener listener) {
        final BillingResult result = ready
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        final ArrayList<Purchase> owned = new ArrayList<>(purchases);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, owned));
    }

    /** The flow ends unpaid (USER_CANCELED, no purchases) unless a test put a product on sale. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        final Purchase purchase = sell();
        if (purchase == null) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "No purchase in this store"), null));
        } else {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }
}
