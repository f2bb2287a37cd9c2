/*
 * Lists the screen's side as abstract methods, almost all void; isHiddenMode alone returns a
 * value. Data arrives as CurrencyBalanceItem lists, FuturesBalanceResponse, MarginBalanceResponse
 * and GenericBalanceResponse objects, WalletHistoryItem and WalletHistoryBackupItem lists, single
 * KTNavDrawerInfoItem drawer entries and a list of AppConstants.ExtraType values. Extending
 * presenter.WalletAccountActions.Screen adds that interface's methods to what an implementer must
 * provide. Many signatures coincide with BalanceListener's, so one class can implement both and
 * cover each shared pair with one method.
 */
package app.trading.listener;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryBackupItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem;

import java.util.ArrayList;

import app.util.AppConstants;

/**
 * What WalletPresenter asks of the wallet screen (WalletRDV2Fragment): header, trading-mode and wallet-type tabs,
 * balances of each wallet kind, the pie and history charts, the backups panel, its drawer, popups and dialogs. The
 * names are the screen's; what each does is in its body.
 */
public interface NavigationListener extends presenter.WalletAccountActions.Screen {
    /**
     * The only method here that returns a value, giving the caller a way to read state from the
     * implementer.
     */
    boolean isHiddenMode();
    void close();
    void hideLoading();
    void hidePieMenuItem();
    void onAddressChanged(String address);
    void onBackupItemSelected(String message, WalletHistoryBackupItem backup);
    void onClearDisplay();
    void onCloseDrawer();
    void onCloseFilters();
    void onCloseMenu();
    void onCoinsLoaded(ArrayList<CurrencyBalanceItem> items, String order);
    void onCollapsePanel();
    void onCollapseRows();
    /**
     * Several methods end with a String named zeroValues; no format is fixed for it in any
     * signature, so caller and implementer must agree on its values.
     */
    void onCurrencyBalanceUpdated(CurrencyBalanceItem balanceItem, String zeroValues);
    void onDetailsClosed();
    void onDisableSort();
    /**
     * The added, changed and removed calls each pass one KTNavDrawerInfoItem; the interface holds
     * no list, so any collection of drawer entries lives in the implementer and is kept current
     * only through these calls.
     */
    void onDrawerItemAdded(KTNavDrawerInfoItem navDrawerItem);
    void onDrawerItemChanged(KTNavDrawerInfoItem navDrawerItem);
    void onDrawerItemRemoved(KTNavDrawerInfoItem navDrawerItem);
    void onEmptyState();
    void onError(String message);
    void onFinish();
    /**
     * Parameter types and order match BalanceListener.onFullBalancesUpdated: a list, two doubles,
     * a String, a double, a long and a boolean. The three doubles are positional, so swapping two
     * at a call site still compiles.
     */
    void onFullNavUpdated(ArrayList<CurrencyBalanceItem> balances, double totalBTCAmount, double fiatAmount, String currenciesSymbol, double btcIncrementValue, long liveTimeValue, boolean isFirstValue);
    void onFuturesMarginRowChanged(FuturesBalanceResponse futuresBalanceResponse, boolean isFirstValue, String zeroValues);
    /**
     * Receives a FuturesBalanceResponse with a fiat value and symbol, whereas
     * onFuturesMarginRowChanged gets the response without them.
     */
    void onFuturesNavUpdated(FuturesBalanceResponse futuresBalanceResponse, double fiatValue, String fiatSymbol, boolean isFirstValue, String zeroValues);
    /**
     * GenericBalanceResponse appears only in this interface; onGenericNavUpdated takes the same
     * object plus a flag and zeroValues.
     */
    void onGenericBalanceUpdated(GenericBalanceResponse info);
    void onGenericNavUpdated(GenericBalanceResponse info, boolean isFirstValue, String zeroValues);
    void onHide();
    void onHideAll();
    void onHideChart();
    void onHideDetailsPanel();
    void onHideEmpty();
    void onHideHistory();
    void onHideLoader();
    void onLabelChanged(String message);
    /**
     * Same parameter types as onFuturesNavUpdated apart from the response type, so each kind of
     * balance has its own method.
     */
    void onMarginNavUpdated(MarginBalanceResponse marginBalanceResponse, double fiatValue, String fiatSymbol, boolean hidden, String zeroValues);
    void onMarginRowChanged(MarginBalanceResponse marginBalanceResponse, boolean isFirstValue, String zeroValues);
    /**
     * Carries the fiat value and symbol but no zeroValues, unlike onMarginNavUpdated.
     */
    void onMarginSummaryUpdated(MarginBalanceResponse marginBalanceResponse, double fiatValue, String fiatSymbol, boolean isFirstValue);
    void onMessage(String message);
    void onNavFilter(String value);
    /**
     * Elements are the nested AppConstants.ExtraType type, so the list is typed, unlike the raw
     * lists in other listeners.
     */
    void onNavListUpdated(ArrayList<AppConstants.ExtraType> walletTypes);
    void onNavOpened();
    void onNavReady();
    /**
     * The label String and a boolean travel together; the boolean is primitive and so never null.
     */
    void onNavSelected(String label, boolean isTestnet);
    void onOpenDrawer();
    void onOpenFilters();
    void onOpenMenu();
    /**
     * Element type is WalletHistoryBackupItem, as in BalanceListener.onOrdersLoaded, so a class
     * implementing both needs only one body.
     */
    void onOrdersLoaded(ArrayList<WalletHistoryBackupItem> wallets);
    void onPause2();
    void onQuit();
    void onRefreshAll();
    void onRefreshFutures();
    void onRefreshMargin();
    void onRefreshPrices();
    void onRestoreState();
    void onResume2();
    void onRetry();
    void onRowLongClick();
    void onSaveState();
    /**
     * Delivers WalletHistoryItem elements with a zeroValues String.
     */
    void onSectionsLoaded(ArrayList<WalletHistoryItem> sections, String zeroValues);
    void onSelect();
    void onSetLoading(boolean removeLoading);
    void onSetVisible(boolean hide);
    void onShow();
    void onShowAll();
    void onShowChart();
    void onShowCurrencies();
    void onShowDetailsPanel();
    void onShowHistory();
    void onShowHome();
    void onShowLoader();
    void onShowMargin();
    void onShowRange();
    void onShowTotals();
    void onSortNav();
    void onStatusChanged(String status);
    void onSyncComplete();
    void onTitleChanged(String exchangeId);
    void onWarning(String warningMessage);
    /**
     * Unlike the on-prefixed update methods it receives the data to draw directly, with the same
     * parameter types as BalanceListener.onPieBalancesLoaded.
     */
    void setupPieChart(ArrayList<CurrencyBalanceItem> balances, String fiatSymbol);
    /**
     * Two Strings and then two booleans are positional, so swapping either pair at a call site
     * still compiles.
     */
    void setupView(String alias, String title, boolean hideMenu, boolean showReceivePayments);
    void showFuturesCoinMOptionsMenu();
    void showLoading();
    void showMarginLayout();
    void showWalletHistoryContainer();
}
