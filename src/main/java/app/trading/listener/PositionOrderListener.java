package app.trading.listener;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import app.positions.presenter.OpenPositionPresenter.OrderMode;

import java.util.ArrayList;

/**
 * Declares order-panel callbacks as abstract methods, mostly void. isOrderPending, isEnabled and
 * isRefreshing are the methods that return a value, each a boolean. Data travels as
 * OpenPositionResponse items, ClosePositionRequest objects, OrderMode values, raw and typed lists,
 * and leverage Strings. Importing OrderMode from OpenPositionPresenter ties this interface to that
 * class's nested type.
 */
public interface PositionOrderListener {

    void onNameChanged(String position);
    void onShowOrderPanel();
    /**
     * Carries the item, its close request, an OrderMode and a closeExecuted flag together in one
     * call.
     */
    void onPositionOrderCompleted(OpenPositionResponse item, ClosePositionRequest order, OrderMode mode, boolean closeExecuted);
    void onOrderNameChanged(String value);
    void onOrderCancel();
    /**
     * This and onOrdersUpdated take raw lists; element types are unchecked until the implementer
     * casts.
     */
    void onOrderListLoaded(ArrayList orderItems, String orderId);
    /**
     * Many methods here take a lone ClosePositionRequest, including onAmountChanged,
     * onClosePositionChanged and onTriggerChanged, so only the method name selects the action.
     */
    void onCloseRequestUpdated(ClosePositionRequest closeRequest);
    void onOpenOrderPanel();
    void onOrderCancelled();
    void onOrderFilled();
    void onOrderExpired();
    void onOrderIndex(int amount);
    void showSearch();
    void onOrderSelected(String symbolPosition);
    /**
     * onPositionOrderUpdated, onPositionOrderAction and onPositionOrderChanged share the
     * (OpenPositionResponse, int) shape.
     */
    void onPositionOrderUpdated(OpenPositionResponse item, int orderStatus);
    void onConfirmOrder();
    void onRejectOrder();
    void onOrderRefresh();
    void onCloseOrderPanel();
    void onOrderLabel(String label);
    void onOrderPrinted();
    void onOrderSent();
    void onShowOrderList();
    void onCloseRequestChanged(ClosePositionRequest closeRequest);
    void onSelectOrder();
    void onOrderCancelRetry();
    void onPositionOrderAction(OpenPositionResponse item, int orderStatus);
    void onOrdersUpdated(ArrayList orderItems);
    void onOrderSettingChanged(String error);
    void onOrderNoteChanged(String note, String position);
    void onCloseRequestAdded(ClosePositionRequest filename);
    void onStart();
    /**
     * One of three boolean queries here, along with isEnabled and isRefreshing.
     */
    boolean isOrderPending();
    void onStop();
    /**
     * Countdown progress after a completed broker close, 0 to 10000.
     */
    void onTick(int progress);
    /**
     * The (double, String) shape matches PositionListener.onPositionPnlChanged.
     */
    void onOrderPnlChanged(double calculatedPnl, String pnlSymbol);
    void onFinish();
    void onOrderCloseError(String error);
    void onOrderDone();
    void onCloseRequestRemoved(ClosePositionRequest closeRequest);
    void onOrderDismiss();
    void onError(String error);
    void onDismiss();
    void onOrderCloseWarning(String message);
    void setOrderEnabled(boolean visible);
    void onMessage(String message);
    boolean isEnabled();
    void onEnableOrder();
    void onOrderIdChanged(String calculatedPnl);
    void onOrderHistory();
    void onOrderStatus();
    void showProgress();
    void hideProgress();
    void onHideOrderList();
    /**
     * Two positional Strings and a replace flag; unlike
     * PositionUpdateListener.onPositionRouteChanged there is no item.
     */
    void onOrderRoute(String routePath, String routeTitle, boolean replace);
    void onRefresh();
    void onOrderRetryAll();
    /**
     * Five parameters: an item, its close request, an int index, a close flag and a priceSymbol
     * String. The index is not bounded by the signature.
     */
    void onPositionCloseRequest(OpenPositionResponse item, ClosePositionRequest request, int index, boolean close, String priceSymbol);
    void onOrderProgress(int percent);
    void onOrderSummary();
    void onPositionOrderAdded(OpenPositionResponse item);
    void onOrderTextChanged(String orderSummary);
    void onOrderTradeResult(BrokerTradeResult result);
    void onPositionOrderChanged(OpenPositionResponse item, int orderStatus);
    void hideSearch();
    void onShow();
    void onOrderHide();
    void onOrderWarning();
    void onOrderClosed();
    /**
     * The listed positions, merged in place.
     */
    void onOrderItemsChanged(ArrayList<OpenPositionResponse> positions);
    void onCloseOrder();

    void initViews();
    /**
     * One of the boolean queries; the caller reads the implementer's answer.
     */
    boolean isRefreshing();
    void onLoadStart();
    void showError(String error);
    void onAmountChanged(ClosePositionRequest closeRequest);
    void onClosePositionChanged(ClosePositionRequest closeRequest);
    void onTriggerChanged(ClosePositionRequest closeRequest);
    void onCancelOrderFinish();
    void onCloseAllConfirmation(String message);
    void onCountdownStopped();
    void onInfoClick();
    void onMarginClick();
    void onSettingsClick();
    void onLeverageError(String error);
    /**
     * Leverage arrives as a String here and in onLeverageOptionsChanged, not as a number.
     */
    void onLeverageInput(String leverage);
    void onLeverageLoading();
    void onLeverageLoaded();
    /**
     * The options list is typed to String, and the current leverage is passed as a separate
     * String.
     */
    void onLeverageOptionsChanged(ArrayList<String> options, String leverage);
    void onLeverageUpdated();
    void onMarginUpdateError(String error);
    void onOrderCloseRequested();
    void onOrderCloseSuccess(String message);
    void onPositionCleared();
    /**
     * An overload in name only of PositionUpdateListener.onPositionSelected(String); a class
     * implementing both must provide each separately.
     */
    void onPositionSelected(OpenPositionResponse item, int index);

}
