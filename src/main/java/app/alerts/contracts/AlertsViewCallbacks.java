/*
 * Declares what an alerts screen must implement: showing or hiding the alert list, a single
 * alert's detail, loading, empty and error states, pages and ranges, a market summary and
 * per-exchange grouping, plus handlers for open, close, done, edit, refresh and delete events.
 */
package app.alerts.contracts;

import com.zalvelio.forbittrex.modules.alerts.domain.model.PriceAlertItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import java.util.ArrayList;

public interface AlertsViewCallbacks {

    /**
     * The list parameters here and below are raw ArrayList, so the compiler does not check element
     * types and implementers cast each element themselves.
     */
    void showAlertList(ArrayList alerts, int total);
    void hideAlertsList();
    void showAlertDetail(PriceAlertItem alert, boolean isEnabled, String expiresDate);
    void hideAlertsEmpty();
    void clearAlertList();
    void showAlertsError(String text);
    void showAlertsLoading();
    void hideAlertsLoading();
    void showAlertsEmpty();
    void showAlertsItems(ArrayList items);
    void showAlertsTitle(String text);

    void showMarketSummary(MarketSummaryItem item);
    void showAlertsPage(ArrayList pages, int selected);
    void showAlertsRange(ArrayList items, int page);
    void hideAlertsRange();
    void showAlertsByExchange(ArrayList items, String exchange);

    void onAlertsOpen();
    void onAlertsClose();
    void onAlertsDone();
    void onAlertsEdit();
    void onAlertsRefresh();
    void onAlertsDelete();
}
