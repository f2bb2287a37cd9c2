/*
 * Keeps the screen's state between loads and sends each refresh down one of four paths. Demo mode
 * is checked first, then the trading mode: virtual wallet, futures (FUT_USDC, or USDT-M or COIN-M
 * by coinM), margin (all wallets or split, by splitWallets), and spot for any other mode. Every
 * fetch ends in an on*Loaded callback that goes through failed, then showBalances. showBalances
 * stores and sorts the rows that the pie, the sort buttons and the popup actions then use. History
 * loads alongside the balances through WalletHistoryTracker, with the wallet type from
 * historyType. Selector and virtual-mode changes call onRefresh again rather than patching the
 * data already shown.
 */
package presenter;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryBackupItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import app.orders.BalanceHistoryManager;
import app.orders.OrdersInteractor;
import app.trading.listener.BalanceListener;
import app.util.FormatUtils;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import settings.AccountManager;
import settings.AppSettings;

/**
 * Drives the first wallet screen (WalletRDFragment) for the account's trading mode: balances through
 * BalanceHistoryManager with the stored API key (spot with its change over the tracked history, cross or isolated
 * margin and its debt, futures USDT-M/COIN-M, all wallets or split), sorting, the pie of holdings, the wallet-history
 * chart with its backups, the options button's popups (transfer through OrdersInteractor) and the virtual wallet.
 * With no key stored the screen says so.
 */
public class WalletRDPresenter {

    private final BalanceListener view;
    private final Context context;
    private final MainRDActivity activity;
    private final Fragment fragment;
    private final BalanceHistoryManager balanceManager;
    private final OrdersInteractor ordersInteractor;
    private final WalletAccountActions accountActions;

    /**
     * Chooses COIN-M over USDT-M futures for the FUTURES fetch, the options menu and the history
     * type (FUT_COIN_M). It is never reset when the mode changes.
     */
    private boolean coinM;
    /**
     * False asks fetchMarginBalanceFull for all wallets together, since its second argument is the
     * negation of this flag. The flag also picks which margin or futures view method receives the
     * response.
     */
    private boolean splitWallets;
    /**
     * The pie is fed new rows only while this is true; toggling it on fills the pie from the rows
     * already held.
     */
    private boolean pieShown;
    /**
     * Set by the first load result, success or failure. onResumed reloads only after that, so a
     * resume during the first load does not start a second one.
     */
    private boolean loaded;
    /**
     * One of name, price or holdings; any other value sorts by fiat holdings. The default is
     * holdings, largest first.
     */
    private String sortKey = "holdings";
    private boolean sortDescending = true;
    /**
     * Taken from the last successful response; it is empty until then and is passed to the pie,
     * row and history views.
     */
    private String fiatSymbol = "";
    /**
     * The last loaded rows in their sorted order. Transfer, borrow, repay and reset-profits all
     * act on this list.
     */
    private ArrayList<CurrencyBalanceItem> balances = new ArrayList<>();
    private final WalletHistoryTracker historyTracker;
    private final VirtualWalletActions virtualWallet;

    public WalletRDPresenter(BalanceListener view, Context context, MainRDActivity activity, Fragment fragment) {
        this.view = view;
        this.context = context;
        this.activity = activity;
        this.fragment = fragment;
        this.balanceManager = new BalanceHistoryManager(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        this.ordersInteractor = new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        // The tracker calls historyType at every use, so a change of COIN-M or trading mode
        // changes which history it reads without rebuilding it.
        this.historyTracker = new WalletHistoryTracker(balanceManager, this::historyType);
        this.virtualWallet = new VirtualWalletActions(balanceManager);
        this.accountActions = new WalletAccountActions(context, ordersInteractor);
    }

    // ---- lifecycle -----------------------------------------------------------------------------------------------

    public void onAttached() {
        view.onBalanceRefreshStart();
        view.setupWalletHistoryChart();
        onRefresh();
    }

    public void onMenuCreated() {
        // The menu is rebuilt with the current pie visibility and demo flag, which may have
        // changed before it was created.
        view.onSetVisible(pieShown);
        view.onSetEnabled(AppSettings.getInstance(context).isDemoMode());
    }

    public void onResumed() {
        // A resume reloads only after a first result has arrived and only while the wallet is not
        // hidden.
        if (loaded && !view.isWalletHidden()) {
            onRefresh();
        }
    }

    public void onPaused() {
        view.hideLoading();
    }

    public void onDestroyed() {
        balanceManager.dispose();
        ordersInteractor.clearSubscriptions();
        // Unsubscribes pending borrow and repay requests, so their results never reach a destroyed
        // view.
        accountActions.clear();
    }

    // ---- loading -------------------------------------------------------------------------------------------------

    private String tradingMode() {
        return AppSettings.getInstance(context).getTradingMode();
    }

    private APICredentials credentials() {
        return AppSettings.getInstance(context).getCredentials();
    }

    private boolean hasKeys() {
        APICredentials credentials = credentials();
        // A key counts only when stored and complete. All key-gated choices on the screen go
        // through this check: loading, options, history, clone and the connect form.
        return credentials != null && credentials.isComplete();
    }

    public void onRefresh() {
        view.onFinish();
        view.onShow();
        if (AppSettings.getInstance(context).isDemoMode()) {
            view.onDetailsOpened(); // the virtual wallet's label and holdings title
        } else {
            view.onBalanceRefreshStart();
        }
        // Demo mode needs no key. Without a key or demo mode, the screen shows only the no-key
        // message and returns before loadHistory, so no history is requested.
        if (!hasKeys() && !AppSettings.getInstance(context).isDemoMode()) {
            view.hideLoading();
            view.onSelect(); // no options without an account
            view.onShowAll();
            view.hideFuturesModeSelector();
            view.hideWalletTypeSelector();
            view.onMessage(context.getString(R.string.wallet_no_api_key));
            return;
        }
        view.showLoading();
        String mode = tradingMode();
        // Demo mode wins over the trading mode. The virtual wallet is valued like spot, so both
        // selectors are hidden.
        if (AppSettings.getInstance(context).isDemoMode()) {
            view.hideFuturesModeSelector();
            view.hideWalletTypeSelector();
            withPrices(() -> virtualWallet.load(this::onSpotLoaded));
        } else if ("FUTURES".equals(mode) || "FUT_USDC".equals(mode)) {
            view.hideWalletTypeSelector();
            if ("FUT_USDC".equals(mode)) {
                view.hideFuturesModeSelector();
                balanceManager.fetchFuturesUsdBalance(true, null, this::onFuturesLoaded);
            } else if (coinM) {
                balanceManager.fetchFuturesCoinBalance(true, null, this::onFuturesLoaded);
            } else {
                balanceManager.fetchFuturesBalance(true, null, this::onFuturesLoaded);
            }
        } else if ("MARGIN".equals(mode)) {
            view.hideFuturesModeSelector();
            // Only the margin path keeps the wallet-type selector, because splitWallets matters to
            // its fetch and to its view method.
            balanceManager.fetchMarginBalanceFull(true, !splitWallets, null, this::onMarginLoaded);
        } else {
            view.hideFuturesModeSelector();
            view.hideWalletTypeSelector();
            withPrices(() -> balanceManager.fetchGenericBalance(true, null, this::onSpotLoaded));
        }
        // History loads in parallel with the balances. onSpotLoaded uses whatever history the
        // tracker holds when the balances arrive, which may still be the previous load's.
        loadHistory();
    }

    /** Spot balances are valued from MarketStatsStore, which the market summaries fill: a fresh list loads first at each load. */
    private void withPrices(Runnable then) {
        // The open-orders fetch is chained after checkMarkets and both results are ignored. then
        // runs after both callbacks whatever their errors, so a failed market refresh still loads
        // the balances.
        ordersInteractor.checkMarkets((markets, marketsError) ->
                ordersInteractor.fetchOpenOrdersDefault("EXCHANGE", false, (items, error) -> then.run()));
    }

    /**
     * Always hides loading and sets loaded, whether the load succeeded or not. On a null response
     * or an error it makes the same view calls as the no-key path and shows the error's message,
     * or wallet_error when it has none. It returns true so the caller stops.
     */
    private boolean failed(Object response, GenericError error) {
        view.hideLoading();
        loaded = true;
        if (response == null || error != null) {
            view.onSelect();
            view.onShowAll();
            view.onError(error != null && error.getMessage() != null ? error.getMessage() : context.getString(R.string.wallet_error));
            return true;
        }
        return false;
    }

    private void onSpotLoaded(GenericBalanceResponse response, GenericError error) {
        if (failed(response, error)) {
            return;
        }
        fiatSymbol = response.getFiatSymbol();
        showBalances(new ArrayList<CurrencyBalanceItem>(response.getBalances()));
        view.onRefreshMargin();
        // The headline is labelled USDT (as the history's totals are): the USDT total, not the BTC one; the fiat line
        // is the value in the user's fiat currency.
        double totalUsdt = response.getTotalFiatValue();
        double fiatValue = response.getWalletValueInBaseCurrency();
        ArrayList<WalletHistoryItem> history = historyTracker.getHistory();
        // The baseline is the seventh point from the list's end, a week back at one point a day;
        // with fewer points it is the oldest. Example: ten points give index 3 and four points
        // give index 0. An empty history leaves weekAgo null, and the view gets no change line.
        WalletHistoryItem weekAgo = history.size() >= 7 ? history.get(history.size() - 7) : (history.isEmpty() ? null : history.get(0));
        if (weekAgo != null) {
            long start = startOf(weekAgo);
            // The change is the current USDT total minus that point's total balance, and the
            // point's time in epoch seconds marks where the change starts.
            view.onFullBalancesUpdated(balances, totalUsdt, fiatValue, fiatSymbol, totalUsdt - weekAgo.getTotalBalance(), start, true);
        } else {
            view.onBalancesUpdated(balances, totalUsdt, fiatValue, fiatSymbol, true);
        }
        view.onEnableSort();
    }

    /**
     * Parses the timestamp as HH:mm:ss dd-MM-yyyy in the device's default time zone and returns
     * epoch seconds. A null or unparsable timestamp is caught and gives 0.
     */
    private long startOf(WalletHistoryItem item) {
        try {
            Date date = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.US).parse(item.getTimestamp());
            return date != null ? date.getTime() / 1000 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private void onMarginLoaded(MarginBalanceResponse response, GenericError error) {
        if (failed(response, error)) {
            return;
        }
        // The rows and totals are valued from the markets' prices before they are shown.
        WalletAccountActions.valueMargin(balanceManager, response, () -> showMargin(response));
    }

    private void showMargin(MarginBalanceResponse response) {
        fiatSymbol = response.getFiatSymbol();
        // showBalances must run before inDebt below, so the debt check reads the new rows rather
        // than the previous load's.
        showBalances(new ArrayList<CurrencyBalanceItem>(response.getBalances()));
        // While a coin is owed, the debt view (debt ratio, total debt) takes the place of the list of either kind.
        if (inDebt()) {
            view.onMarginRowUpdated(response, response.getTotalFiatValue(), fiatSymbol, true);
        } else if (splitWallets) {
            view.onMarginSummaryUpdated(response, response.getTotalFiatValue(), fiatSymbol, true);
        } else {
            view.onMarginBalanceUpdated(response, response.getTotalFiatValue(), fiatSymbol, true);
        }
        view.onEnableSort();
    }

    private void onFuturesLoaded(FuturesBalanceResponse response, GenericError error) {
        if (failed(response, error)) {
            return;
        }
        // The rows and totals are valued from the futures markets' prices before they are shown.
        balanceManager.applyExchangeConversion(response, tradingMode(), (valued, valueError) -> showFutures(response));
    }

    private void showFutures(FuturesBalanceResponse response) {
        fiatSymbol = response.getFiatSymbol();
        showBalances(new ArrayList<CurrencyBalanceItem>(response.getBalances()));
        // The fiat line is the dollar total in the user's fiat currency.
        response.setTotalFiatValue(FormatUtils.multiplyScaled(response.getTotalFiatValue(), CurrenciesRepository.getInstance(context).getFiatRate()));
        // The fiat total is converted before this test, so both branches pass the converted value.
        // Split wallets or COIN-M get the full response; otherwise the row view gets the margin
        // balance as its headline.
        if (splitWallets || coinM) {
            view.onFuturesBalanceUpdated(response, response.getTotalFiatValue(), fiatSymbol, true);
        } else {
            // The headline is the margin balance, in the account's margin coin (the unit it is labelled with).
            response.setTotalValue(response.getTotalMarginBalance());
            response.setWalletTotalCurrency(AppSettings.getInstance(context).getWalletTotalCurrency(tradingMode()));
            view.onFuturesRowUpdated(response, true);
        }
        view.onEnableSort();
    }

    /**
     * True as soon as any row has a positive borrowed amount. An empty list gives false.
     */
    private boolean inDebt() {
        for (CurrencyBalanceItem item : balances) {
            if (item.getBorrowed() > 0) {
                return true;
            }
        }
        return false;
    }

    private void showBalances(ArrayList<CurrencyBalanceItem> items) {
        // Callers pass a copy of the response's list, so the sort that follows never reorders the
        // response itself.
        balances = items;
        sort();
        if (balances.isEmpty()) {
            view.onMessage(context.getString(R.string.wallet_no_balances));
        }
        // Rows are sorted before the pie gets them, so the pie and the list share one order.
        if (pieShown) {
            view.onPieBalancesLoaded(balances, fiatSymbol);
        }
    }

    // ---- sorting -------------------------------------------------------------------------------------------------

    private void sort() {
        Comparator<CurrencyBalanceItem> comparator;
        if ("name".equals(sortKey)) {
            // String.valueOf turns a null currency into the text null, so such a row sorts among
            // the names instead of throwing.
            comparator = (a, b) -> String.valueOf(a.getCurrency()).compareToIgnoreCase(String.valueOf(b.getCurrency()));
        } else if ("price".equals(sortKey)) {
            comparator = (a, b) -> Double.compare(a.getPriceFiat(), b.getPriceFiat());
        } else {
            // Used for holdings and for any unknown key: the row's fiat value.
            comparator = (a, b) -> Double.compare(a.getBalanceFiat(), b.getBalanceFiat());
        }
        // Collections.sort is stable, so rows with equal keys keep their loaded order in either
        // direction.
        Collections.sort(balances, sortDescending ? comparator.reversed() : comparator);
    }

    /**
     * Tapping the active column flips the order. A new column starts descending, except name,
     * which starts A to Z. Example: from holdings descending, tapping price gives price
     * descending; tapping price again gives price ascending, reported as price_down_top.
     */
    private void sortBy(String key) {
        if (key.equals(sortKey)) {
            sortDescending = !sortDescending;
        } else {
            sortKey = key;
            sortDescending = !"name".equals(key);
        }
        sort();
        view.onCoinsLoaded(balances, sortKey + (sortDescending ? "_top_down" : "_down_top"));
    }

    public void onCoinTitleClicked() {
        sortBy("name");
    }

    public void onHoldingsTitleClicked() {
        sortBy("holdings");
    }

    public void onPriceTitleClicked() {
        sortBy("price");
    }

    // ---- selectors, pie, rows ------------------------------------------------------------------------------------

    public void onUsdtMSelected() {
        coinM = false;
        // onRefresh also reloads the history, which for COIN-M is the separate FUT_COIN_M type.
        onRefresh();
    }

    public void onCoinMSelected() {
        coinM = true;
        onRefresh();
    }

    public void onTypeAllSelected() {
        splitWallets = false;
        onRefresh();
    }

    public void onTypeSplitSelected() {
        splitWallets = true;
        onRefresh();
    }

    public void onPieChartToggled() {
        // Turning the pie on fills it from the rows already held, without a reload.
        pieShown = !pieShown;
        view.onSetVisible(pieShown);
        if (pieShown) {
            view.onPieBalancesLoaded(balances, fiatSymbol);
            view.onRestoreState();
        } else {
            view.onRetry();
        }
    }

    public void onPieItemSelected(CurrencyBalanceItem item) {
        view.onCurrencyBalanceUpdated(item, fiatSymbol);
    }

    public void onItemClicked(CurrencyBalanceItem item) {
        view.onCurrencySelected(item.getCurrency());
        // The pie's detail follows the tapped row only while the pie is visible.
        if (pieShown) {
            view.onCurrencyBalanceUpdated(item, fiatSymbol);
        }
    }

    // ---- options button ------------------------------------------------------------------------------------------

    public void onOptionsClicked() {
        String mode = tradingMode();
        // Demo mode is checked first, as in onRefresh. In margin mode the margin menu opens only
        // when a key is stored.
        if (AppSettings.getInstance(context).isDemoMode()) {
            view.onSyncComplete();
        } else if ("MARGIN".equals(mode)) {
            if (canOpenWalletHistory()) {
                view.showMarginOptionsMenu();
            } else {
                view.onHideAll();
            }
        } else if ("FUTURES".equals(mode) && coinM) {
            view.showFuturesCoinMOptionsMenu();
        } else if ("FUTURES".equals(mode) || "FUT_USDC".equals(mode)) {
            view.onHide();
        } else {
            view.onRefreshAll();
        }
    }

    public boolean canOpenWalletHistory() {
        return hasKeys();
    }

    /** The transfer moves between the spot and futures accounts (the only ones OrdersRepository.transferFunds names). */
    public boolean canTransfer() {
        return hasKeys() && !"MARGIN".equals(tradingMode());
    }

    public boolean canBorrow() {
        return "MARGIN".equals(tradingMode()) && hasKeys();
    }

    public boolean canRepay() {
        // Repay is offered exactly when borrow is; loan itself warns when no coin is owed.
        return canBorrow();
    }

    public void onOpenWalletHistory() {
        view.showWalletHistoryOptionsMenu();
    }

    /** Moves the whole available amount of the first coin held to the other account (spot to futures and back). */
    public void onTransferClicked() {
        // The trading mode is passed as the source account: EXCHANGE moves to FUTURES, and any
        // other value moves to EXCHANGE.
        accountActions.transfer(balances, tradingMode(), view);
    }

    public void onBorrowClicked() {
        // Borrow and repay pick the first matching coin in the rows' current sort order, so the
        // chosen coin depends on the active sort.
        accountActions.loan(true, balances, view);
    }

    public void onRepayClicked() {
        accountActions.loan(false, balances, view);
    }

    public void onWarningConfirmed() {
        view.onFinish();
    }

    public void onLabelAcknowledged() {
        view.onFinish();
    }

    public void onStatusConfirmed() {
        // Confirming a status message reloads the balances and the history, so the screen matches
        // the change just made.
        onRefresh();
    }

    /** The empty view was pressed: without a key it opens the exchange key form, which reloads once connected. */
    public void onConnectExchangeClicked() {
        if (!hasKeys() && !AppSettings.getInstance(context).isDemoMode()) {
            // The activity is used as the form's context when known; otherwise the plain context
            // is used. onRefresh runs once a key is accepted.
            new ExchangeKeyForm(activity != null ? activity : context, ordersInteractor, this::onRefresh).show();
        }
    }

    // ---- wallet history ------------------------------------------------------------------------------------------

    private String historyType() {
        // COIN-M futures keeps its history separately under FUT_COIN_M. Every other case uses the
        // trading mode itself, demo mode included.
        return "FUTURES".equals(tradingMode()) && coinM ? "FUT_COIN_M" : tradingMode();
    }

    private void loadHistory() {
        // Without tracking, only the empty state is shown and the tracker keeps the history it
        // already holds.
        if (!historyTracker.isTracking()) {
            view.onEmptyState();
            return;
        }
        view.showWalletHistoryContainer();
        // onSetLoading is called with false before the load and with true in the callback, whether
        // the load failed or not.
        view.onSetLoading(false);
        historyTracker.load((history, failed) -> {
            view.onSetLoading(true);
            if (failed) {
                view.showWalletHistoryErrorMessage(context.getString(R.string.wallet_error));
                return;
            }
            view.onRefreshPrices();
            view.hideWalletHistoryNotEnabled();
            // Fewer than two points cannot draw a line, so the panel collapses; this matches
            // canShow's rule of more than one point.
            if (history.size() < 2) {
                view.onCollapsePanel();
                return;
            }
            view.onShowFutures();
            view.onShowSpot();
            view.onCurrencyListUpdated(history, fiatSymbol);
        });
    }

    public void onWalletHistoryButtonPressed() {
        view.showWalletHistoryOptionsMenu();
    }

    public boolean canEnableWalletHistory() {
        return historyTracker.canEnable(hasKeys());
    }

    public boolean canDisableWalletHistory() {
        return historyTracker.canDisable();
    }

    public boolean canShowWalletHistory() {
        return historyTracker.canShow();
    }

    public boolean canResetWalletHistory() {
        return historyTracker.canReset();
    }

    public boolean canRestoreWalletHistory() {
        return historyTracker.canRestore(hasKeys());
    }

    public void onEnableWalletHistory() {
        view.onRefreshFutures();
    }

    public void onStartTrackingConfirmed() {
        // Tracking starts before loadHistory, so isTracking is already true when loadHistory
        // checks it.
        historyTracker.startTracking();
        loadHistory();
    }

    public void onDisableWalletHistory() {
        historyTracker.stopTracking();
        // There is no reload: the empty state is set directly, and the tracker keeps its last
        // items.
        view.onEmptyState();
        view.onHideDetailsPanel();
    }

    public void onShowWalletHistory() {
        view.showWalletHistoryContainer();
        loadHistory();
    }

    public void onResetWalletHistory() {
        view.onShowChart();
    }

    public void onResetWalletHistoryConfirmed() {
        // reset empties the tracker's list at once, so canShow and canReset are false even before
        // the reload returns.
        historyTracker.reset();
        view.onShowDetailsPanel();
        loadHistory();
    }

    public void onRestoreWalletHistory() {
        view.onDisableSort();
        view.showBackupLoading();
        view.onOpenMenu();
        view.onCloseMenu();
        // The backup list is built locally and holds one entry, for the current history type.
        view.onOrdersLoaded(historyTracker.backups());
    }

    public void onBackupSelected(WalletHistoryBackupItem backup) {
        view.onBackupItemSelected(context.getString(R.string.restore_wallet_history) + ": " + backup.getWalletType(), backup);
    }

    public void onRestoreBackupConfirmed(WalletHistoryBackupItem backup) {
        view.showBackupLoading();
        // On success the history reloads so the chart shows the restored points; on failure the
        // error's message or wallet_error is shown.
        historyTracker.restore(backup, error -> {
            view.onOpenMenu();
            view.hideBackupView();
            if (error != null) {
                view.onWarning(error.getMessage() != null ? error.getMessage() : context.getString(R.string.wallet_error));
            } else {
                view.onLabelChanged(context.getString(R.string.wallet_history_restored));
                loadHistory();
            }
        });
    }

    public void onBackupViewClosed() {
        view.hideBackupView();
    }

    public void onWalletHistoryTutorial() {
        view.onLabelChanged(context.getString(R.string.wallet_history_tutorial_text));
    }

    /** A tap on an increment view redraws the history chart, the view fading out and back in meanwhile. */
    public void onLastIncrementClicked() {
        view.onCollapseRows();
        view.onCurrencyListUpdated(historyTracker.getHistory(), fiatSymbol);
        view.onHideChart();
    }

    public void onAllTimeIncrementClicked() {
        view.onShowCurrencies();
        view.onCurrencyListUpdated(historyTracker.getHistory(), fiatSymbol);
        view.showAllTimeIncrementView();
    }

    // ---- virtual wallet ------------------------------------------------------------------------------------------

    public void onVirtualToggled() {
        setVirtualMode(!AppSettings.getInstance(context).isDemoMode());
    }

    public void setVirtualMode(boolean virtual) {
        // Entering virtual mode needs a logged-in account, but leaving it does not, so a
        // logged-out user can always return to the real wallet.
        if (virtual && !AccountManager.isLoggedIn()) {
            view.onInit();
            return;
        }
        // Demo mode is saved before onRefresh, so the reload takes the virtual branch.
        AppSettings.getInstance(context).setDemoMode(virtual);
        view.onSetEnabled(virtual);
        onRefresh();
    }

    public void onCloneRealWallet() {
        // Cloning reads the real spot balances, so it needs the stored key even in virtual mode.
        if (!hasKeys()) {
            view.showCloneApiKeysError();
            return;
        }
        view.showLoading();
        virtualWallet.cloneRealWallet(error -> {
            view.hideLoading();
            if (error != null) {
                view.onWarning(error.getMessage() != null ? error.getMessage() : context.getString(R.string.wallet_error));
            } else {
                view.onStatusChanged(context.getString(R.string.wallet_virtual_cloned));
            }
        });
    }

    public void onAddCoin() {
        virtualWallet.addCoin();
        // The message names the fixed amount added, not the coin's new total that addCoin returns.
        view.onStatusChanged(context.getString(R.string.wallet_virtual_coin_added,
                String.valueOf(VirtualWalletActions.ADDED_AMOUNT), VirtualWalletActions.ADDED_COIN));
    }

    public void onResetWallet() {
        virtualWallet.resetWallet();
        view.onStatusChanged(context.getString(R.string.wallet_virtual_reset));
    }

    public void onResetProfits() {
        // The rows as last loaded and sorted become the profit baseline; before any load, that is
        // an empty list.
        virtualWallet.resetProfits(balances);
        view.onStatusChanged(context.getString(R.string.wallet_virtual_profits_reset));
    }

    public void onTutorials() {
        view.onLabelChanged(context.getString(R.string.wallet_tutorial_text));
    }
}
