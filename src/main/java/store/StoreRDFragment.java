package store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.zalvelio.forbittrex.R;

import app.util.CtProducts;
import base.BackPressFragment;
import base.BaseFragment;
import billing.BillingFlowHandler;
import presenters.ProfilePresenter;
import purchase.PurchaseResult;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Store page of the profile: the copy-trading products (CtProducts) with whether the account owns
 * each, and a purchase through BillingFlowHandler. A product shows as owned only when the store
 * lists a purchase of it. Opened for a product (ARG_PRODUCT_ID in the profile's arguments), the page starts buying it.
 */
public class StoreRDFragment extends BaseFragment implements BackPressFragment, BillingFlowHandler.StoreListener {

    private static final String[] PRODUCTS = {CtProducts.ctmeProducts[0], CtProducts.ctsgProducts[0]};
    private static final int[] PRODUCT_TITLES = {R.string.store_product_ctme, R.string.store_product_ctsg};

    /** The profile's argument naming the product a screen asked for. */
    public static final String ARG_PRODUCT_ID = "PRODUCT_ID";

    private BillingFlowHandler billingFlowHandler;
    private LinearLayout productsContainer;
    private TextView storeMessage;
    private PurchaseResult owned;
    private String requestedProductId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_store_rd);
        productsContainer = rootView.findViewById(R.id.productsContainer);
        storeMessage = rootView.findViewById(R.id.storeMessage);
        Fragment profile = getParentFragment();
        if (profile != null && profile.getArguments() != null) {
            // Taken once, so a page built again does not start the purchase again.
            requestedProductId = profile.getArguments().getString(ARG_PRODUCT_ID);
            profile.getArguments().remove(ARG_PRODUCT_ID);
        }
        showProducts();
        billingFlowHandler = new BillingFlowHandler(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        billingFlowHandler.connect(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        billingFlowHandler.release();
        billingFlowHandler = null;
    }

    /** Asks the store again what the account owns. */
    public void refreshContent() {
        if (billingFlowHandler != null) {
            billingFlowHandler.queryPurchases();
        }
    }

    /** Called when the user opens this page. */
    public void onTabSelected() {
        ProfilePresenter.markSeen(ProfilePresenter.PAGE_STORE);
    }

    /** While the store has not answered how a purchase ended, Back is held so the answer is shown. */
    @Override
    public boolean handleBackPressed() {
        return billingFlowHandler != null && billingFlowHandler.isPurchasePending();
    }

    @Override
    public void onPurchasesLoaded(PurchaseResult purchaseResult) {
        owned = purchaseResult;
        showProducts();
        if (requestedProductId != null) {
            String productId = requestedProductId;
            requestedProductId = null;
            purchase(productId);
        }
    }

    @Override
    public void onPurchaseFinished(PurchaseResult purchaseResult) {
        if (storeMessage == null) {
            return;
        }
        int code = purchaseResult.getBillingResult().getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchaseResult.getPurchases() != null
                && !purchaseResult.getPurchases().isEmpty()) {
            storeMessage.setText(R.string.store_purchase_done);
            refreshContent();
            // The profile refreshes as when it is shown again, so its drawer drops the trial at once.
            if (getParentFragment() != null) {
                getParentFragment().onHiddenChanged(false);
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            storeMessage.setText(R.string.store_purchase_not_paid);
        } else {
            storeMessage.setText(R.string.store_unavailable);
        }
    }

    private void showProducts() {
        if (productsContainer == null) {
            return;
        }
        productsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(productsContainer.getContext());
        for (int i = 0; i < PRODUCTS.length; i++) {
            final String productId = PRODUCTS[i];
            View row = inflater.inflate(R.layout.store_product_row, productsContainer, false);
            boolean paid = owned != null && BillingFlowHandler.owns(owned, productId);
            ((TextView) row.findViewById(R.id.productTitle)).setText(PRODUCT_TITLES[i]);
            ((TextView) row.findViewById(R.id.productState)).setText(paid ? R.string.store_owned : R.string.store_not_owned);
            Button buyButton = row.findViewById(R.id.buyButton);
            buyButton.setVisibility(paid ? View.GONE : View.VISIBLE);
            buyButton.setOnClickListener(v -> purchase(productId));
            productsContainer.addView(row);
        }
    }

    private void purchase(String productId) {
        storeMessage.setText(R.string.store_purchase_started);
        billingFlowHandler.purchase(getActivity(), productId);
    }
}
