package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.ProductDetails;

import base.SchedulerBase;
import purchase.ProductDetailsEvent;
import purchase.PurchaseResult;

import rx.Scheduler;
import rx.subscriptions.CompositeSubscription;

public class BillingFlowHandler extends SchedulerBase {

    private Context context;

    private ProductDetails subscriptionDetails = null;

    private ProductDetails pendingDetails = null;

    public void onPurchaseUpdate(final Activity activity, ProductDetailsEvent productDetailsEvent) {

    }

    public void launchPurchaseFlow(Activity activity, PurchaseResult purchaseResult) {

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
}
