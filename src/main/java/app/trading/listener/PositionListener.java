package app.trading.listener;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;

/**
 * Declares position-screen callbacks as abstract void methods. They carry OpenPositionResponse
 * items and lists, PnL and size, margin and leverage doubles, BrokerTradeResult values and status
 * Strings. No method returns a value, so the caller only pushes state.
 */
public interface PositionListener {

    /**
     * This and onPositionPriceUpdated share the (OpenPositionResponse, double) shape, so a call
     * sent to the wrong one compiles.
     */
    void onPositionValueUpdated(OpenPositionResponse item, double price);
    void onShowPositions();
    void onRefreshPositions();
    void onPositionPriceUpdated(OpenPositionResponse item, double symbol);
    /**
     * The list is typed to OpenPositionResponse.
     */
    void onPositionsLoaded(ArrayList<OpenPositionResponse> positionItems);
    void onSettingChanged(String value);
    void onStart();
    void onStop();
    void onClearPositions();
    /**
     * The (double, String) shape matches PositionOrderListener.onOrderPnlChanged.
     */
    void onPositionPnlChanged(double calculatedPnl, String pnlSymbol);
    void onFinish();
    void onPositionCloseError(String error);
    void onError(String error);
    /**
     * Three Strings sit in positions one, two and four around the item, so transposing them at a
     * call site still compiles.
     */
    void onPositionEdited(String notes, String orderId, OpenPositionResponse item, String position, boolean clientOrderId);
    /**
     * Size, margin and leverage each take a double followed by a boolean, in identical shape.
     */
    void onPositionSizeChanged(double targetSize, boolean isActual);
    void onDismiss();
    void onPositionCloseWarning(String message);
    void onMessage(String message);
    /**
     * Here the String comes before the OpenPositionResponse, the reverse of the other item-taking
     * methods.
     */
    void onPositionLabelChanged(String metadata, OpenPositionResponse item);
    void onPositionInfo(String info);
    void onSaveLayout();
    void onResetLayout();
    void onRefresh2();
    void onPositionProgress(int amount);
    void onHidePositions();
    void onPositionMarginChanged(double positionMargin, boolean isActual);
    /**
     * Same signature as PositionUpdateListener.onPositionTradeResult, so one class can implement
     * both with one method.
     */
    void onPositionTradeResult(BrokerTradeResult result);
    void onPositionLeverageChanged(double newLeverage, boolean isActual);
    void onPositionsRefreshed();
    void onShow();
    void onCloseLayout();
    void onPositionsChanged();
    /**
     * showLoading, hideLoading and hideEmptyView take no arguments and follow the show/hide naming
     * used in PositionOrderListener.
     */
    void showLoading();
    void hideLoading();
    void hideEmptyView();
    /**
     * Shows the take-profit / stop-loss / trailing-stop panel whose values onPositionLeverageChanged,
     * onPositionMarginChanged and onPositionSizeChanged fill.
     */
    void onShowTakeStopTrail();
}
