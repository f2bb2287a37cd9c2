/*
 * Declares the callbacks of a market list view: list, title, error, summary and page displays, a
 * filter setter, lifecycle handlers, and isMarketEnabled, its only method that returns a value.
 */
package app.trading.listener;

import java.util.ArrayList;

public interface MarketListCallbacks {

    void showMarketList(ArrayList markets, int selected);
    void hideMarketList();
    void showMarketTitle(String text);
    void showMarketError(String text);
    void onMarketsStart();
    void onMarketsStop();
    void onMarketsRefresh();

    void showMarketSummary(ArrayList summary, int selected);
    void showMarketPage(ArrayList markets, int count, int selected);
    void setMarketFilter(ArrayList markets, boolean selected);
    boolean isMarketEnabled();
}
