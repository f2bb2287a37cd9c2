package app.trading.listener;

import java.util.ArrayList;

/**
 * Declares refresh callbacks that include each RefreshListener signature without extending it, so
 * one class can implement both with shared methods but neither type converts to the other.
 */
public interface RefreshNotifyListener {
    void onRefreshStatus(String position, boolean value);
    /**
     * The raw list has unchecked elements; the position here is a String, unlike the int in
     * onRefreshItems.
     */
    void onRefreshListLoaded(ArrayList refreshItems, String position);
    void onRefreshStart();
    void onRefreshLoad();
    void onRefreshDone();
    void onRefreshItems(ArrayList refreshItems, int position);

}
