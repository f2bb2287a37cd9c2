/*
 * Declares how an order screen reports to the user: order and open-order lists, a preview with
 * status text, fee text and totals, an amount setter, messages, errors, warnings, loading state
 * and order lifecycle events.
 */
package app.trading.listener;

import java.util.ArrayList;

public interface OrderViewCallbacks {

    void showOrders(ArrayList orders, String text);
    void showOrderPreview(String statusText, String feeText, double total, double balance, double volume, double fee);
    void setAmount(double usdAmount);

    void showMessage(String text);
    void showError(String text);
    void showOrderError(String text);

    void showWarning(String text);
    void showLoading();
    void hideLoading();

    void onOrdersStart();
    void onOrderPlaced();
    void onOrderCancelled();
    void onOrdersEnd();

    void showOpenOrders(ArrayList openOrders, String status);
    void refreshOrders();
    void clearOrders();
}
