package app.trading.listener;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

/**
 * Declares close-position callbacks as abstract methods, all void. The method set, signature for
 * signature, is identical to PositionCloseListener's, so a class implementing both needs one body
 * per method. The two types are still unrelated, so an instance of one cannot be passed where the
 * other is expected.
 */
public interface PositionCloseCallback {

    void onShowCloseDialog();
    /**
     * Requested, confirmed and rejected each take only a ClosePositionRequest and differ in name
     * alone.
     */
    void onCloseRequested(ClosePositionRequest position);
    void onCloseConfirmed(ClosePositionRequest position);
    void onCloseRejected(ClosePositionRequest position);
    void onCloseNoteChanged(String filename, String symbol);
    void onStart();
    void onStop();
    void onCancel();
    void onCloseError(String error);
    void onMessage(String message);
    void onCloseWarning(String message);
    /**
     * Receives both the OpenPositionResponse and the ClosePositionRequest together, unlike the
     * single-argument close methods.
     */
    void onPositionClosed(OpenPositionResponse position, ClosePositionRequest result);
    void onCloseRetry();
    void onRefresh();
    /**
     * The int is unbounded by the signature; no range is enforced.
     */
    void onCloseProgress(int percent);
    void onCloseTradeResult(BrokerTradeResult position);
    void onShow();
    void onHideCloseDialog();

}
