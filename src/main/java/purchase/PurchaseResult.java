package purchase;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * The store's answer to a purchase flow or a purchases query, handed on to BillingFlowHandler.
 */
public class PurchaseResult {

    private final BillingResult billingResult;
    private final List<Purchase> purchases;

    public PurchaseResult(BillingResult billingResult, List<Purchase> purchases) {
        this.billingResult = billingResult;
        this.purchases = purchases;
    }

    public BillingResult getBillingResult() {
        return billingResult;
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }
}
