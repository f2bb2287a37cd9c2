package app.trading.listener;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryBackupItem;

import java.util.ArrayList;

/**
 * No method has a default body, so every implementer must supply all of them, including the
 * lifecycle callbacks and isEnabled.
 */
public interface BalanceListener {


    void onAddressChanged(String walletAddress);
    /**
     * Raw ArrayList: element types are unchecked, so sender and receiver must agree on what the
     * list holds.
     */
    void onBalancesLoaded(ArrayList spotBalanceList, String error);
    void onBalanceRefreshStart();
    void onClearBalances();
    void onClearDisplay();
    /**
     * total and fiat are primitives and cannot be null. Nothing here stops error from being null.
     */
    void onSpotBalancesUpdated(ArrayList spotBalanceList, double total, double fiat, String error, boolean nativeFormat);
    void onShowSpot();
    void onCurrencyListUpdated(ArrayList<String> coinList, String error);
    void onShowFutures();
    void onHideEmpty();
    void onSortByValue();
    void onCurrencyFilter(String filter);
    void onShowMargin();
    void onLabelChanged(String balanceKey);
    /**
     * Same parameter shape as onFuturesBalanceUpdated apart from the response type.
     */
    void onMarginBalanceUpdated(MarginBalanceResponse marginBalance, double total, String error, boolean nativeFormat);
    void onShowHidden();
    void onMarginSummaryUpdated(MarginBalanceResponse marginSummary, double total, String formatted, boolean detailed);
    void onRefreshPrices();
    void onCollapseRows();
    void onSelect();
    void onSetLoading(boolean loading);
    void onShowTotals();
    void onSetVisible(boolean visible);
    void onShowChart();
    void onHideChart();
    void onOpenMenu();
    void onBackupItemSelected(String backupDate, WalletHistoryBackupItem item);
    void onCloseMenu();
    void onShowAll();
    void onHideAll();
    void onDetailsOpened();
    void onDetailsClosed();
    void onRowClick();
    void onSaveState();
    void onRestoreState();
    void onRowLongClick();
    /**
     * Same signature shape as onMarginSummaryUpdated, so the two differ only by name.
     */
    void onMarginRowUpdated(MarginBalanceResponse marginBalance, double total, String formatted, boolean detailed);
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onShowCurrencies();
    void onShow();
    void onHide();
    void onRefreshAll();
    void onRetry();
    void onError(String error);
    /**
     * total, fiat and quantity are adjacent doubles, so passing them in the wrong order still
     * compiles.
     */
    void onFullBalancesUpdated(ArrayList spotBalanceList, double total, double fiat, String error, double quantity, long priceCache, boolean nativeFormat);
    void onFinish();
    void onEmptyState();
    void onMessage(String message);
    void onWarning(String error);
    /**
     * isEnabled is the only method here that returns a value.
     */
    boolean isEnabled();
    void onEnableSort();
    void onDisableSort();
    void onFuturesBalanceUpdated(FuturesBalanceResponse futuresBalance, double total, String error, boolean nativeFormat);

    void onInit();
    void onShowLoader();
    void onHideLoader();
    /**
     * Same signature as onCurrencyListUpdated, so a caller can reach either one with the same
     * arguments.
     */
    void onCoinsLoaded(ArrayList<String> coinList, String error);
    void onFuturesRowUpdated(FuturesBalanceResponse futuresBalance, boolean nativeFormat);
    void onCurrencySelected(String coinKey);
    void onShowDetailsPanel();
    void onHideDetailsPanel();
    void onOpenFilters();
    void onCloseFilters();
    void onRefreshFutures();
    void onOrdersLoaded(ArrayList openOrders);
    void onRefreshMargin();
    void onStatusChanged(String statusMessage);
    void onCurrencyBalanceUpdated(CurrencyBalanceItem currencyBalance, String message);
    void onExpandPanel();
    void onCollapsePanel();
    void onSyncComplete();
    void onSetEnabled(boolean visible);

}
