package app.trading.listener;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryBackupItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem;

import java.util.ArrayList;

/**
 * Shares many signatures with BalanceListener, such as onAddressChanged, onMarginSummaryUpdated,
 * onCoinsLoaded and isEnabled. A class implementing both gets one method body per shared
 * signature.
 */
public interface NavigationListener {
    void onAddressChanged(String walletAddress);
    /**
     * Raw ArrayList, so the compiler does not check what the list holds.
     */
    void onNavItemsLoaded(ArrayList navList, String navTitle);
    void onClearNav();
    void onClearDisplay();
    void onGenericBalanceUpdated(GenericBalanceResponse navBalance);
    void onOpenDrawer();
    void onCloseDrawer();
    void onShowHome();
    void onSectionsLoaded(ArrayList sectionList, String sectionTitle);
    void onShowFutures();
    /**
     * navMessage and navResult are both Strings in fixed positions, so passing them in the wrong
     * order still compiles.
     */
    void onMarginNavUpdated(MarginBalanceResponse marginNav, double navValue, String navMessage, boolean asHtml, String navResult);
    void onGenericNavUpdated(GenericBalanceResponse navBalance, boolean asHtml, String navResult);
    void onDrawerItemAdded(KTNavDrawerInfoItem drawerItem);
    void onHideEmpty();
    void onSortNav();
    void onNavFilter(String navFilter);
    void onShowMargin();
    void onNavListUpdated(ArrayList navInfoList);
    void onLabelChanged(String navLabel);
    void onDrawerItemRemoved(KTNavDrawerInfoItem drawerItem);
    void onShowHidden();
    /**
     * Takes the same parameter order as onMarginNavUpdated, with a futures response in place of
     * the margin one.
     */
    void onFuturesNavUpdated(FuturesBalanceResponse futuresNav, double navValue, String navMessage, boolean asHtml, String navResult);
    void onMarginSummaryUpdated(MarginBalanceResponse marginSummary, double total, String formatted, boolean detailed);
    void onNavOpened();
    void onNavSelected(String navKey, boolean expanded);
    void onRefreshPrices();
    void onCollapseRows();
    /**
     * replace and fromMenu are adjacent booleans, so swapping them compiles without warning.
     */
    void onNavRouteChanged(String routePath, String routeTitle, boolean replace, boolean fromMenu);
    void onSelect();
    void onTitleChanged(String navItem);
    void onSetLoading(boolean loading);
    void onShowTotals();
    void onSetVisible(boolean visible);
    void onShowChart();
    void onHideChart();
    void onOpenMenu();
    void onBackupItemSelected(String backupDate, WalletHistoryBackupItem itemBackup);
    void onCloseMenu();
    void onShowAll();
    void onHideAll();
    void onDetailsClosed();
    void onRowClick();
    void onSaveState();
    void onRestoreState();
    void onRowLongClick();
    void onStart();
    void onResume2();
    void onPause2();
    void onStop();
    void onDestroy2();
    void onFuturesNavRowUpdated(FuturesBalanceResponse futuresNav, boolean asHtml, String navResult);
    void onShowCurrencies();
    void onShow();
    void onHide();
    void onRefreshAll();
    void onRetry();
    void onError(String error);
    /**
     * Unlike the raw lists elsewhere in this interface, navBalance is typed, so each element must
     * be a GenericBalanceResponse. navValue, total and pnl are adjacent doubles and can be
     * misordered silently.
     */
    void onFullNavUpdated(ArrayList<GenericBalanceResponse> navBalance, double navValue, double total, String navMessage, double pnl, long baseValue, boolean asHtml);
    void onMarginRowChanged(MarginBalanceResponse marginSummary, boolean detailed, String totals);
    void onFinish();
    void onEmptyState();
    void onMessage(String message);
    void onWarning(String error);
    void onNavReady();
    /**
     * isEnabled is the only method here that returns a value.
     */
    boolean isEnabled();
    void onDisableSort();
    void onShowLoader();
    void onHideLoader();
    void onCoinsLoaded(ArrayList<String> coinList, String coinKey);
    void onLogout();
    void onShowDetailsPanel();
    void onHideDetailsPanel();
    void onOpenFilters();
    void onCloseFilters();
    void onRefreshFutures();
    void onOrdersLoaded(ArrayList openOrderList);
    void onRefreshMargin();
    void onQuit();
    void onStatusChanged(String statusMessage);
    void onCurrencyBalanceUpdated(CurrencyBalanceItem currencyBalance, String message);
    void onExpandPanel();
    void onCollapsePanel();
    void onDrawerItemChanged(KTNavDrawerInfoItem drawerItem);
    void onSyncComplete();
}
