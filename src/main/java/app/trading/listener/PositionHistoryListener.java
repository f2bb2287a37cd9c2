/*
 * Declares position-history callbacks, mostly void, with isEnabled the only one returning a value.
 * Updates, additions and removals each pass a PositionHistoryResponse with an int.
 */
package app.trading.listener;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.PositionHistoryResponse;

import java.util.ArrayList;

public interface PositionHistoryListener {

    void onHistoryCleared();
    /**
     * Updated, added and removed share the (PositionHistoryResponse, int) shape, so only the
     * method name selects the action.
     */
    void onHistoryPositionUpdated(PositionHistoryResponse item, int amount);
    void onStart();
    void onStop();
    void onTick();
    void onFinish();
    void onError(String error);
    void onDismiss();
    void onMessage(String message);
    boolean isEnabled();
    void onHistoryPositionAdded(PositionHistoryResponse item, int amount);
    void onHistoryPositionRemoved(PositionHistoryResponse item, int amount);
    /**
     * The raw list has unchecked elements, with the same signature as
     * HistoryListener.onHistoryLoaded.
     */
    void onHistoryLoaded(ArrayList errorList);

}
