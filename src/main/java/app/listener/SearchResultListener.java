/*
 * Declares search-result callbacks: a raw result list with its total count, a selected result
 * string, and no-argument hooks for click, refresh, empty, back, icon and wait.
 */
package app.listener;

import java.util.ArrayList;

public interface SearchResultListener {

    void onResultsChanged(ArrayList results, int totalCount);
    void onResultSelected(String result);
    void onResultClick();
    void onResultsRefresh();
    void onResultsEmpty();
    void onResultsBack();
    void onResultIcon();
    void onResultsWait();
}
