package app.trading.listener;

import java.util.ArrayList;

/**
 * Declares lifecycle and history callbacks, with isEnabled the only method that returns a value.
 */
public interface HistoryListener {

    void onStart();
    void onStop();
    void onFinish();
    void onError(String error);
    void onDismiss();
    void onMessage(String message);
    boolean isEnabled();
    /**
     * The raw list leaves element types unchecked; the same raw signature appears in
     * PositionHistoryListener and TradeViewListener.
     */
    void onHistoryLoaded(ArrayList totalList);


}
