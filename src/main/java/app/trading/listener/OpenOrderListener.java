/*
 * Declares order callbacks as abstract methods taking OpenOrderResponse items and lists,
 * BrokerTradeResult values, and many single doubles, ints, booleans or Strings. isCancelable,
 * isSelectable and isEnabled are the methods that return a value, each a boolean the caller reads
 * from the implementer. Several signatures match OpenOrdersListener's, so one class can implement
 * both with shared methods.
 */
package app.trading.listener;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;

import java.util.ArrayList;

public interface OpenOrderListener {
    /**
     * The price arrives as a String here but as a double in onOrderPriceChanged, so the two cannot
     * be fed the same value without conversion.
     */
    void onOrderNoteUpdated(OpenOrderResponse item, String price);
    void onCancelAllOrders();
    void onOrderCancelled();
    void onOrderPairChanged(String symbol, String quote);
    /**
     * One of three boolean queries the caller can make; the other two are isSelectable and
     * isEnabled.
     */
    boolean isCancelable();
    void onOrderTypeChanged(String type);
    void onShowOrderDetails();
    void onHideOrderDetails();
    /**
     * Shares its (int, String) shape with onOrderUpdatedLabel, so a call sent to the wrong one
     * still compiles.
     */
    void onOrderCountChanged(int maxSize, String error);
    /**
     * The list is typed to OpenOrderResponse, unlike the raw list in
     * OpenOrdersListener.onOpenOrdersLoaded.
     */
    void onOrdersLoaded(ArrayList<OpenOrderResponse> orders, boolean ordersLoaded);
    void onShowOpenOrders();
    /**
     * Price, amount, fee, limit, stop, quantity and rate each come through a separate one-double
     * method, and the compiler cannot catch a value passed to the wrong one.
     */
    void onOrderPriceChanged(double price);
    void onOrderSideChanged(String side);
    void onHideOpenOrders();
    void onOrderPlaced();
    void onRefreshOpenOrders();
    void onSelect();
    void onOrderSelected();
    void onOrderRetry();
    /**
     * Nothing in the signature bounds index, so its valid range is whatever list the implementer
     * holds.
     */
    void onOrderUpdated(OpenOrderResponse updatedOrder, int index, boolean atom);
    void onOrderAmountChanged(double amount);
    void onShowCancelDialog();
    void onHideCancelDialog();
    void onSaveState();
    void onStart();
    void onOrderFeeChanged(double fee);
    void onStop();
    void onChangeOrder();
    void onFinish();
    void onDismissOrders();
    void onError(String error);
    void onOrderLimitChanged(double limitPrice);
    boolean isSelectable();
    void onDismiss();
    void onOrderStopChanged(double stopPrice);
    void onMessage(String message);
    boolean isEnabled();
    void onEnableOrders();
    void onInit();
    /**
     * pageIndex and pageSize are plain ints with no stated base or limit; the typed list carries
     * that page's items.
     */
    void onOrdersPageUpdated(ArrayList<OpenOrderResponse> pageItems, int pageIndex, int pageSize, boolean atom);
    void onClearOrders();
    void onOrderIndexChanged(int maxCount);
    void onOrderAdded(OpenOrderResponse newOrder);
    void onOrderMessage(String orderCurrency);
    void onOrderRemoved();
    /**
     * This and onSetEnabled both take one boolean and differ only in name.
     */
    void onSetOrdersEnabled(boolean paused);
    void onRefresh();
    void onOrderStatusChanged(String statusMessage);
    void onOrderProgress(int amount);
    void onShowOrdersSummary();
    void onShowOrderTabs();
    /**
     * Receives a BrokerTradeResult, the same type the position listeners get in their trade-result
     * methods.
     */
    void onOrderTradeResult(BrokerTradeResult baseValue);
    void onShow();
    void onOrderUpdatedLabel(int maxSize, String amount);
    void onClearOrderForm();
    void onSetEnabled(boolean isVisible);
    void onOrderQuantityChanged(double quantity);
    void onOrderRateChanged(double orderPrice);
}
