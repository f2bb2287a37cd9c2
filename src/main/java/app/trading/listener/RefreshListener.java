/*
 * Declares three abstract void refresh callbacks, whose signatures all reappear in
 * RefreshNotifyListener.
 */
package app.trading.listener;

import java.util.ArrayList;

public interface RefreshListener {

    void onRefreshStart();
    void onRefreshDone();
    /**
     * The raw list comes with an unbounded int position.
     */
    void onRefreshItems(ArrayList items, int position);

}
