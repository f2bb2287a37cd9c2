/*
 * Receives list-loading events: start, stop, errors, retry, refresh, empty results, and lists that
 * are loaded or updated.
 */
package app.callback;

import java.util.ArrayList;

public interface ListCallback {
    void onError(String msg);
    void onStart();
    void onStop();
    void onItemsLoaded(ArrayList list, int loadingType);
    void onListUpdated(ArrayList list, String update);
    void onRetry();
    void onRefresh();
    void onEmpty();
}
