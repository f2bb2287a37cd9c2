/*
 * Declares open-order callbacks, mostly void, with isEnabled the only method returning a value;
 * both list parameters are raw ArrayLists whose element types the compiler does not check.
 */
package app.trading.listener;

import java.util.ArrayList;

public interface OpenOrdersListener {


  /**
   * The raw list arrives together with a refresh boolean.
   */
  void onOpenOrdersLoaded(ArrayList openOrders, boolean refresh);

  void onShowOpenOrders();

  void onHideOpenOrders();

  /**
   * pageIndex and pageSize are unbounded ints; the raw list holds that page's items.
   */
  void onOpenOrderPage(ArrayList pageItems, int pageIndex, int pageSize);

  void onRefreshOpenOrders();

  void onSaveState();

  void onStart();

  void onStop();

  void onFinish();

  void onError(String error);

  void onDismiss();

  void onMessage(String message);

  boolean isEnabled();

  void onInit();

  /**
   * The int and the String are independent values; neither signature enforces a link between them.
   */
  void onOpenOrderCount(int totalPages, String orderId);

  void onSetEnabled(boolean loading);

}
