package app.trading.listener;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

/**
 * Declares close-position callbacks as abstract void methods whose signatures match
 * PositionCloseCallback's one for one; only parameter names differ, which has no effect on
 * implementing or calling them.
 */
public interface PositionCloseListener {

    void onShowCloseDialog();
    void onCloseRequested(ClosePositionRequest position);
    void onCloseConfirmed(ClosePositionRequest position);
    void onCloseRejected(ClosePositionRequest position);
    /**
     * Two positional Strings; swapping them at a call site still compiles.
     */
    void onCloseNoteChanged(String window, String format);
    void onStart();
    void onStop();
    void onCancel();
    void onCloseError(String error);
    void onMessage(String message);
    void onCloseWarning(String message);
    /**
     * Pairs the OpenPositionResponse with the ClosePositionRequest, in that order.
     */
    void onPositionClosed(OpenPositionResponse position, ClosePositionRequest result);
    void onCloseRetry();
    void onRefresh();
    void onCloseProgress(int percent);
    void onCloseTradeResult(BrokerTradeResult position);
    void onShow();
    void onHideCloseDialog();

}
