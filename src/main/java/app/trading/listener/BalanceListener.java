/*
 * Lists the screen's side as abstract methods that mostly push data one way: balances arrive as
 * CurrencyBalanceItem lists or as FuturesBalanceResponse and MarginBalanceResponse objects,
 * history as WalletHistoryItem lists and backups as WalletHistoryBackupItem lists. isWalletHidden
 * is the only method that hands a value back. Extending presenter.WalletAccountActions.Screen
 * means an implementer must also provide that interface's methods. Many signatures here match ones
 * in NavigationListener exactly, so a class implementing both satisfies each such pair with one
 * method.
 */
package app.trading.listener;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryBackupItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryItem;

import java.util.ArrayList;

/**
 * What WalletRDPresenter asks of the wallet screen (WalletRDFragment): balances of each wallet kind, the pie and
 * history charts, the backups panel, popups and dialogs. The names are the screen's; what each does is in its body.
 */
public interface BalanceListener extends presenter.WalletAccountActions.Screen {
    /**
     * The only method here with a return value, so it is the one way for the caller to read state
     * back from the implementer instead of pushing it.
     */
    boolean isWalletHidden();
    void hideBackupView();
    void hideFuturesModeSelector();
    void hideLoading();
    void hidePieChartMenuItem();
    void hideWalletHistoryNotEnabled();
    void hideWalletTypeSelector();
    void hideWalletValues();
    void onAddressChanged(String message);
    /**
     * Pairs a message String with the WalletHistoryBackupItem it concerns; onOrdersLoaded delivers
     * lists of the same element type.
     */
    void onBackupItemSelected(String message, WalletHistoryBackupItem backupItem);
    void onBalanceRefreshStart();
    /**
     * The two doubles are primitives and can never be null, while the list and the fiatCurrency
     * String are references the signature does not guard against null.
     */
    void onBalancesUpdated(ArrayList<CurrencyBalanceItem> balances, double totalBalance, double fiatRate, String fiatCurrency, boolean allowBackup);
    void onCloseMenu();
    /**
     * sortType is a free String, so which values are accepted is settled between caller and
     * implementer, not by the compiler.
     */
    void onCoinsLoaded(ArrayList<CurrencyBalanceItem> coins, String sortType);
    void onCollapsePanel();
    void onCollapseRows();
    void onCurrencyBalanceUpdated(CurrencyBalanceItem currencyBalanceItem, String fiatCurrency);
    /**
     * The list holds WalletHistoryItem elements, the same element type
     * NavigationListener.onSectionsLoaded receives together with a String.
     */
    void onCurrencyListUpdated(ArrayList<WalletHistoryItem> list, String currency);
    void onCurrencySelected(String currency);
    void onDetailsClosed();
    void onDetailsOpened();
    void onDisableSort();
    void onEmptyState();
    void onEnableSort();
    void onError(String error);
    void onExpandPanel();
    void onFinish();
    /**
     * Extends the onBalancesUpdated data with lastWeekAmount as a double and startTimestamp as a
     * long; the signature fixes no unit or epoch for the timestamp. Its parameter types and order
     * match NavigationListener.onFullNavUpdated exactly.
     */
    void onFullBalancesUpdated(ArrayList<CurrencyBalanceItem> balances, double totalBtc, double fiatRate, String fiatCurrency, double lastWeekAmount, long startTimestamp, boolean allowBackup);
    /**
     * Of the two futures methods only this one also receives a fiat rate and currency;
     * onFuturesRowUpdated gets the response and allowBackup alone.
     */
    void onFuturesBalanceUpdated(FuturesBalanceResponse futuresBalanceResponse, double fiatRate, String fiatCurrency, boolean allowBackup);
    void onFuturesRowUpdated(FuturesBalanceResponse futuresBalanceResponse, boolean allowBackup);
    void onHide();
    void onHideAll();
    void onHideChart();
    void onHideDetailsPanel();
    void onInit();
    void onLabelChanged(String error);
    /**
     * This, onMarginRowUpdated and onMarginSummaryUpdated share one parameter list, so a call
     * routed to the wrong one still compiles; only the method name picks what the implementer
     * does.
     */
    void onMarginBalanceUpdated(MarginBalanceResponse marginBalanceResponse, double fiatRate, String fiatCurrency, boolean allowBackup);
    void onMarginRowUpdated(MarginBalanceResponse marginBalanceResponse, double fiatRate, String fiatCurrency, boolean allowBackup);
    void onMarginSummaryUpdated(MarginBalanceResponse marginBalanceResponse, double fiatRate, String fiatCurrency, boolean allowBackup);
    void onMessage(String message);
    void onOpenMenu();
    /**
     * The list's element type is WalletHistoryBackupItem, the type onBackupItemSelected also
     * receives.
     */
    void onOrdersLoaded(ArrayList<WalletHistoryBackupItem> backups);
    /**
     * Takes the same parameter types, in the same order, as NavigationListener.setupPieChart.
     */
    void onPieBalancesLoaded(ArrayList<CurrencyBalanceItem> balances, String fiatCurrency);
    void onRefreshAll();
    void onRefreshFutures();
    void onRefreshMargin();
    void onRefreshPrices();
    void onRestoreState();
    void onRetry();
    void onSaveState();
    void onSelect();
    void onSetEnabled(boolean enabled);
    void onSetLoading(boolean loading);
    void onSetVisible(boolean visible);
    void onShow();
    void onShowAll();
    void onShowChart();
    void onShowCurrencies();
    void onShowDetailsPanel();
    void onShowFutures();
    void onShowSpot();
    void onStatusChanged(String error);
    void onSyncComplete();
    void onWarning(String message);
    /**
     * Takes no arguments, so it can only work from state the implementer already holds.
     */
    void setupWalletHistoryChart();
    void showAllTimeIncrementView();
    void showBackupLoading();
    void showCloneApiKeysError();
    void showFuturesCoinMOptionsMenu();
    void showLoading();
    void showMarginOptionsMenu();
    void showWalletHistoryContainer();
    void showWalletHistoryError();
    /**
     * Unlike showWalletHistoryError, this one carries the text to show.
     */
    void showWalletHistoryErrorMessage(String message);
    void showWalletHistoryOptionsMenu();
    void showWalletList();
}
