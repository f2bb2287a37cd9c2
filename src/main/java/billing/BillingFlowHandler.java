package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.Collections;

import app.util.AnalyticsLogger;
import base.SchedulerBase;
import interactor.CopyTradingMEInteractor;
import purchase.ProductDetailsEvent;
import purchase.PurchaseResult;

import rx.Scheduler;
import rx.subscriptions.CompositeSubscription;
import settings.AppSettings;

/**
 * Buys the store's products through Google Play Billing: connects to the store, reads what the
 * account owns, and launches a purchase flow for a product it does not own yet. A product counts
 * as owned only when the store lists a purchase of it.
 */
public class BillingFlowHandler extends SchedulerBase {

    /** What the store screen hears back. */
    public interface StoreListener {
        /** The store's answer to the purchases query: what the account owns. */
        void onPurchasesLoaded(PurchaseResult purchaseResult);

        /** How a purchase flow ended; a purchase is in the result only when it was paid. */
        void onPurchaseFinished(PurchaseResult purchaseResult);
    }

    private Context context;

    private ProductDetails subscriptionDetails = null;

    private ProductDetails pendingDetails = null;

    private BillingClient billingClient;

    private StoreListener storeListener;

    /** The product whose purchase was asked for and has not ended yet. */
    private String pendingProductId;

    /**
     * The store's answer to a product details query: keeps the details of the subscription and of
     * the product being bought, which the purchase flow is launched for.
     */
    public void onPurchaseUpdate(final Activity activity, ProductDetailsEvent productDetailsEvent) {
        if (productDetailsEvent.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK
                || productDetailsEvent.getProductDetails() == null) {
            return;
        }
        for (ProductDetails details : productDetailsEvent.getProductDetails()) {
            if (BillingClient.ProductType.SUBS.equals(details.getProductType())) {
                subscriptionDetails = details;
            }
            if (details.getProductId().equals(pendingProductId)) {
                pendingDetails = details;
            }
        }
    }

    /**
     * Given the store's answer to the purchases query, launches the purchase flow for the pending
     * product unless the account already owns it.
     */
    public void launchPurchaseFlow(Activity activity, PurchaseResult purchaseResult) {
        if (pendingProductId == null || storeListener == null) {
            return;
        }
        if (purchaseResult.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
            finishPurchase(purchaseResult);
            return;
        }
        if (owns(purchaseResult, pendingProductId)) {
            pendingProductId = null;
            pendingDetails = null;
            storeListener.onPurchasesLoaded(purchaseResult);
            return;
        }
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
        ProductDetails details = pendingDetails != null ? pendingDetails : subscriptionDetails;
        if (details != null && details.getProductId().equals(pendingProductId)) {
            params.setProductDetailsParamsList(Collections.singletonList(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()));
        }
        BillingResult launched = billingClient.launchBillingFlow(activity, params.build());
        if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            finishPurchase(new PurchaseResult(launched, null));
        }
    }

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Groups subscriptions so they can all be unsubscribed with one call.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public BillingFlowHandler(Scheduler observeScheduler, Scheduler subscribeScheduler, Context context) {
        super(observeScheduler, subscribeScheduler);
        this.context = context;

    }

    /** Connects to the store; once connected, the listener hears what the account owns. */
    public void connect(StoreListener listener) {
        storeListener = listener;
        billingClient = BillingClient.newBuilder(context)
                .setListener((billingResult, purchases) ->
                        mainHandler.post(() -> finishPurchase(new PurchaseResult(billingResult, purchases))))
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingClient.startConnection(this);
            }
        });
    }

    /** Asks the store what the account owns. */
    public void queryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, (billingResult, purchases) ->
                mainHandler.post(() -> {
                    if (storeListener != null) {
                        storeListener.onPurchasesLoaded(new PurchaseResult(billingResult, purchases));
                    }
                }));
    }

    /** Starts buying a product: the store is asked what the account owns, then the flow is launched. */
    public void purchase(final Activity activity, String productId) {
        pendingProductId = productId;
        billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, (billingResult, purchases) ->
                mainHandler.post(() -> launchPurchaseFlow(activity, new PurchaseResult(billingResult, purchases))));
    }

    /** True while a purchase has been asked for and the store has not answered how it ended. */
    public boolean isPurchasePending() {
        return pendingProductId != null;
    }

    /** True when the store lists a purchase of the product. */
    public static boolean owns(PurchaseResult purchaseResult, String productId) {
        if (purchaseResult.getPurchases() == null) {
            return false;
        }
        for (Purchase purchase : purchaseResult.getPurchases()) {
            if (purchase.getProducts() != null && purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    private void finishPurchase(PurchaseResult purchaseResult) {
        String productId = pendingProductId;
        pendingProductId = null;
        pendingDetails = null;
        if (purchaseResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK
                && productId != null && owns(purchaseResult, productId)) {
            // A paid subscription opens the paid tools, and the copy-trading server is told of the product.
            AppSettings.getInstance(context).setPremium(true);
            AppSettings.getInstance(context).setSubscribed(true);
            for (Purchase purchase : purchaseResult.getPurchases()) {
                AnalyticsLogger.logPurchase(context, purchase, "purchase_" + productId, 0, "", null);
                CopyTradingMEInteractor.getInstance(context).reportPurchase(productId, purchase.getPurchaseToken());
            }
        }
        if (storeListener != null) {
            storeListener.onPurchaseFinished(purchaseResult);
        }
    }

    /** Ends the connection to the store. */
    public void release() {
        subscriptions.clear();
        storeListener = null;
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}
