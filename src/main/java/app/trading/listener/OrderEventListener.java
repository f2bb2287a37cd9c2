/*
 * Declares history-view callbacks as abstract void methods that pass WalletHistoryItem elements, a
 * Date, search and filter Strings, a tab index and a map of filters.
 */
package app.trading.listener;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public interface OrderEventListener {

    void onClearDisplay();
    void onHideDetails();
    void onShowDetails();
    /**
     * java.util.Date is mutable, so a stored reference changes if the caller later changes the
     * same object.
     */
    void onDateChanged(Date date);
    void onReset();
    void onHistoryItemSelected(WalletHistoryItem item);
    /**
     * Same parameter list as onHistoryItemEdited, so a call sent to the wrong one still compiles.
     */
    void onHistoryItemNoted(WalletHistoryItem item, String amount);
    void onFilterByText(String filter);
    void onRefreshHistory();
    void onStart();
    void onItemsLoaded(ArrayList<WalletHistoryItem> items);
    void onStop();
    void onExpandAll();
    void onError(String error);
    void onCollapseAll();
    void onFinish();
    void onMessage(String message);
    void onSelectAll();
    void onHistoryItemEdited(WalletHistoryItem item, String amount);
    void onSort();
    void onCurrencySelected(String currency);
    void onPageNext();
    void onPagePrevious();
    void onSearchChanged(String query);
    /**
     * A plain int with no bound in the signature; its valid range depends on the tabs the
     * implementer has.
     */
    void onTabSelected(int index);
    /**
     * Two positional Strings; swapping them at a call site still compiles.
     */
    void onRangeChanged(String type, String direction);
    void onExport();
    /**
     * Each key maps to a list of Strings; the signature fixes neither key nor value formats.
     */
    void onFiltersApplied(HashMap<String, ArrayList<String>> filters);

}
