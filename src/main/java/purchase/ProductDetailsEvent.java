/*
 * Carries a billing result and its product details list as one immutable pair, set in the
 * constructor and only read afterwards.
 */
package purchase;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * The store's answer to a product details query, handed on to BillingFlowHandler.
 */
public class ProductDetailsEvent {

    private final BillingResult billingResult;
    /**
     * Held as the reference the caller passed; nothing here copies it or rejects null.
     */
    private final List<ProductDetails> productDetails;

    public ProductDetailsEvent(BillingResult billingResult, List<ProductDetails> productDetails) {
        this.billingResult = billingResult;
        this.productDetails = productDetails;
    }

    public BillingResult getBillingResult() {
        return billingResult;
    }

    public List<ProductDetails> getProductDetails() {
        return productDetails;
    }
}
