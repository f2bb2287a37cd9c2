package app.trading.listener;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;

/**
 * Declares position-list callbacks as abstract methods, mostly void, with isEnabled the only one
 * returning a value. Many methods pair an OpenPositionResponse with an int, so only the method
 * name separates those calls; lists arrive typed to OpenPositionResponse.
 */
public interface PositionUpdateListener {

    void onNameChanged(String position);
    /**
     * The typed list comes with a String; onPositionsUpdated takes the list alone.
     */
    void onPositionsListLoaded(ArrayList<OpenPositionResponse> positionItems, String filename);
    void onOpenPositionList();
    void onPositionCancelled();
    /**
     * onPositionLinkUpdated, onPositionStatusUpdated, onPositionAmountUpdated,
     * onPositionActionUpdated, onPositionQuantityUpdated and onPositionChanged all take
     * (OpenPositionResponse, int).
     */
    void onPositionLinkUpdated(OpenPositionResponse item, int maxValue);
    void onPositionIndex(int actionValue);
    void onPositionSelected(String positionValue);
    void onConfirmPosition();
    void onRejectPosition();
    /**
     * Two positional Strings come before the item and a forward flag.
     */
    void onPositionRouteChanged(String routePath, String routeTitle, OpenPositionResponse item, boolean forward);
    void onPositionStatusUpdated(OpenPositionResponse item, int positionError);
    void onClosePositionList();
    void onPositionLabel(String metadata);
    void onPositionAmountUpdated(OpenPositionResponse item, int positionValue);
    void onSelectPosition();
    void onPositionRetry();
    void onPositionActionUpdated(OpenPositionResponse item, int position);
    void onPositionsUpdated(ArrayList<OpenPositionResponse> positionItems);
    void onPositionSettingChanged(String position);
    void onStart();
    void onStop();
    void onTick();
    void onFinish();
    void onPositionCloseError(String error);
    void onPositionDone();
    void onError(String error);
    void onDismiss();
    void onPositionCloseWarning(String message);
    void onMessage(String message);
    boolean isEnabled();
    void onEnablePositions();
    void onPositionStatus(String statusMessage);
    void onPositionQuantityUpdated(OpenPositionResponse item, int position);
    void onSavePositions();
    void onResetPositions();
    void onRefresh();
    void onPositionProgress(int maxRetries);
    /**
     * Same signature as PositionListener.onPositionTradeResult.
     */
    void onPositionTradeResult(BrokerTradeResult initialized);
    void onPositionChanged(OpenPositionResponse item, int maxValue);
    void onShow();
    void onClosePositions();
}
