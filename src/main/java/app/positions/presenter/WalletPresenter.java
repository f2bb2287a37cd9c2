/*
 * Loads the wallet balances for the current trading mode and shows them through the
 * NavigationListener view. refresh picks one fetch path from demo mode and tradingMode: spot,
 * FUTURES as USDT-M or COIN-M, FUT_USDC, or MARGIN. Each answer first goes through failed, then
 * showBalances stores, sorts and charts the list before the view update for that mode. The
 * selector and options methods change the shared fields (tradingMode, walletType, coinM,
 * splitWallets, totalSymbolIndex) and call refresh again, so every load reads the latest choice.
 * The sort state survives reloads because sort runs again inside showBalances. Wallet-history and
 * virtual-wallet calls go to WalletHistoryTracker and VirtualWalletActions.
 */
package app.positions.presenter;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.orders.BalanceHistoryManager;
import app.orders.OrdersInteractor;
import app.trading.listener.NavigationListener;
import app.util.AppConstants;
import app.util.FormatUtils;
import app.util.MarketStatsStore;
import presenter.ExchangeKeyForm;
import presenter.VirtualWalletActions;
import presenter.WalletAccountActions;
import presenter.WalletHistoryTracker;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import settings.AppSettings;

/**
 * Drives the wallet screen (WalletRDV2Fragment): loads the balances of the chosen trading mode and wallet type through
 * BalanceHistoryManager with the account's stored API key (or the credentials handed in), sorts them, feeds the pie
 * and the wallet-history chart, and runs the options of the options button (transfer through OrdersInteractor,
 * wallet-history tracking, backups, the virtual wallet). With no key stored, the screen shows the connect prompt.
 */
public class WalletPresenter {

    /**
     * The keys sortBy is called with; sort falls back to ordering by holdings for any key other
     * than name and price.
     */
    static final String[] SORT_KEYS = {"name", "holdings", "price"};

    private final NavigationListener view;
    private final Context context;
    private final MainRDActivity activity;
    private final Fragment fragment;
    /**
     * When non-null, these credentials replace the stored ones everywhere, are passed to every
     * balance fetch, and make canTransfer false.
     */
    private final APICredentials givenCredentials;
    private final BalanceHistoryManager balanceManager;
    private final OrdersInteractor ordersInteractor;
    private final WalletAccountActions accountActions;

    private String tradingMode;
    /**
     * Set on generic and futures responses before they are shown; the margin path does not read
     * it, and UPNL_WALLET also changes the futures headline.
     */
    private AppConstants.ExtraType walletType = AppConstants.ExtraType.BALANCE_WALLET;
    /**
     * Only read where tradingMode is FUTURES: it picks the coin fetch, the BTC sums in
     * FuturesReceiver, the FUT_COIN_M history type and the COIN-M options menu.
     */
    private boolean coinM;
    /**
     * The margin fetch receives its negation. It also picks which margin and futures view methods
     * receive the response.
     */
    private boolean splitWallets;
    /**
     * Starts false. showBalances only redraws the pie while it is true, and item clicks only reach
     * the view while it is true.
     */
    private boolean pieShown;
    /**
     * Set by failed on the first answer, whether it succeeded or not. A resume before any answer
     * therefore starts no second load.
     */
    private boolean loaded;
    /**
     * Initial sort is holdings, largest first, so sortOrder gives "holdings_top_down".
     */
    private String sortKey = "holdings";
    private boolean sortDescending = true;
    /**
     * Empty until the first successful response sets it from that response's fiat symbol.
     */
    private String fiatSymbol = "";
    /** The unit of the spot headline total, chosen on the symbol selector: BTC, USDT or the user's fiat currency. */
    private int totalSymbolIndex;
    /**
     * Replaced on each load by a copy of the response's list and sorted in place. inDebt, the
     * COIN-M sums, transfer, loans, resetProfits and the pie read it.
     */
    private ArrayList<CurrencyBalanceItem> balances = new ArrayList<>();
    private final WalletHistoryTracker historyTracker;
    private final VirtualWalletActions virtualWallet;
    /**
     * Remembered by onBackupClicked so a later selectBackup(null) restores the same backup.
     */
    private WalletHistoryBackupItem pendingBackup;
    /**
     * Set by resetWalletHistory. onResetConfirmed only resets while it is set and clears it first,
     * so a second confirmation does nothing.
     */
    private boolean pendingReset;

    public WalletPresenter(NavigationListener view, Context context, MainRDActivity activity, Fragment fragment,
                           String tradingMode, APICredentials credentials) {
        this.view = view;
        this.context = context;
        this.activity = activity;
        this.fragment = fragment;
        this.givenCredentials = credentials;
        // A null or empty mode falls back to the trading mode stored in the settings.
        this.tradingMode = tradingMode != null && !tradingMode.isEmpty() ? tradingMode : AppSettings.getInstance(context).getTradingMode();
        this.balanceManager = new BalanceHistoryManager(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        this.ordersInteractor = new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        // The tracker gets a method reference rather than a value, so it reads the history type as
        // it stands after later mode or COIN-M changes.
        this.historyTracker = new WalletHistoryTracker(balanceManager, this::historyType);
        this.virtualWallet = new VirtualWalletActions(balanceManager);
        // The account actions share the ordersInteractor that withPrices and the key form also
        // use.
        this.accountActions = new WalletAccountActions(context, ordersInteractor);
    }

    // ---- lifecycle -----------------------------------------------------------------------------------------------

    public void onPresenterCreate() {
        AppSettings settings = AppSettings.getInstance(context);
        // The account label is looked up by the key of the active credentials, whether handed in
        // or stored.
        String alias = settings.getAccountLabel(credentials().getApiKey());
        view.setupView(alias, context.getString(R.string.wallet_title), false, false);
        view.onTitleChanged(tradingMode);
        // The list is built from the trading mode at creation time.
        view.onNavListUpdated(walletTypes());
        view.onNavSelected(alias, settings.isTestModeEnabled());
        // The first load. Its answer sets loaded, which later resumes depend on.
        refresh();
    }

    public void onPresenterResume() {
        // Reloads on resume only after a first answer has arrived.
        if (loaded) {
            refresh();
        }
    }

    public void onPresenterPause() {
        view.hideLoading();
    }

    public void onPresenterDestroy() {
        balanceManager.dispose();
        ordersInteractor.clearSubscriptions();
        accountActions.clear();
    }

    public void refreshMenuState() {
        // In hidden mode the menu state is left as it is.
        if (view.isHiddenMode()) {
            return;
        }
        view.onSetVisible(pieShown);
        // Only the wallet fragment has the virtual icon; other fragments skip this update.
        if (fragment instanceof com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment.WalletRDV2Fragment) {
            ((com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment.WalletRDV2Fragment) fragment)
                    .updateVirtualIcon(AppSettings.getInstance(context).isDemoMode());
        }
    }

    // ---- loading -------------------------------------------------------------------------------------------------

    private APICredentials credentials() {
        // Handed-in credentials win over the stored ones.
        return givenCredentials != null ? givenCredentials : AppSettings.getInstance(context).getCredentials();
    }

    private boolean hasKeys() {
        APICredentials credentials = credentials();
        // Null credentials, or credentials that are not complete, count as having no key.
        return credentials != null && credentials.isComplete();
    }

    /**
     * Every mode gets the balance and available types; EXCHANGE adds the trade type and any other
     * mode adds UPNL. For example, "FUTURES" gives BALANCE, AVAILABLE, UPNL.
     */
    private ArrayList<AppConstants.ExtraType> walletTypes() {
        ArrayList<AppConstants.ExtraType> types = new ArrayList<>();
        types.add(AppConstants.ExtraType.BALANCE_WALLET);
        types.add(AppConstants.ExtraType.AVAILABLE_WALLET);
        if ("EXCHANGE".equals(tradingMode)) {
            types.add(AppConstants.ExtraType.TRADE_WALLET);
        } else {
            types.add(AppConstants.ExtraType.UPNL_WALLET);
        }
        return types;
    }

    public void refresh() {
        view.onFinish();
        view.onShow();
        // Demo mode loads even without keys, since the virtual wallet needs no account.
        if (!hasKeys() && !AppSettings.getInstance(context).isDemoMode()) {
            view.hideLoading();
            view.onSelect(); // no options without an account
            view.onShowAll();
            view.onShowRange();
            view.onShowMargin();
            view.onCloseDrawer();
            view.onNavOpened(); // no transfer without an account
            view.onMessage(context.getString(R.string.wallet_no_api_key));
            return;
        }
        view.onNavReady();
        // Skipped for handed-in credentials, the same case canTransfer rules out.
        if (givenCredentials == null) {
            view.onNavOpened();
        }
        view.showLoading();
        // The stored key goes as null (the repository reads it from the settings); only handed-in credentials are passed.
        if (AppSettings.getInstance(context).isDemoMode()) {
            // Demo mode is checked before the trading mode, so in any mode the virtual wallet is
            // loaded and shown through the spot callback onGenericLoaded.
            view.onShowRange();
            view.onShowMargin();
            withPrices(() -> virtualWallet.load(this::onGenericLoaded));
        } else if ("FUTURES".equals(tradingMode)) {
            view.onShowHistory();
            view.onShowMargin();
            // A new receiver for each load. Its show reads coinM, walletType and splitWallets when
            // the answer arrives, not when the request is made.
            FuturesReceiver receiver = new FuturesReceiver();
            if (coinM) {
                balanceManager.fetchFuturesCoinBalance(true, givenCredentials, receiver::onResult);
            } else {
                balanceManager.fetchFuturesBalance(true, givenCredentials, receiver::onResult);
            }
        } else if ("FUT_USDC".equals(tradingMode)) {
            view.onShowRange();
            view.onShowMargin();
            // FUT_USDC always uses the USD fetch, whatever coinM holds.
            balanceManager.fetchFuturesUsdBalance(true, givenCredentials, new FuturesReceiver()::onResult);
        } else if ("MARGIN".equals(tradingMode)) {
            view.onShowRange();
            // The margin path skips withPrices; valueMargin prices the rows after the answer
            // instead.
            balanceManager.fetchMarginBalanceFull(true, !splitWallets, givenCredentials, this::onMarginLoaded);
        } else {
            view.onShowRange();
            view.onShowMargin();
            // The spot path, taken for EXCHANGE and for any mode not named above.
            withPrices(() -> balanceManager.fetchGenericBalance(true, givenCredentials, this::onGenericLoaded));
        }
        // History loads alongside the balances without waiting for them, so onSectionsLoaded uses
        // whatever fiatSymbol is set when the history answers.
        loadHistory();
    }

    /** Spot balances are valued from MarketStatsStore, which the market summaries fill: a fresh list loads first at each load. */
    private void withPrices(Runnable then) {
        // Both steps' results and errors are ignored. The balance load runs inside the open-orders
        // callback, whatever that call returned.
        ordersInteractor.checkMarkets((markets, marketsError) ->
                ordersInteractor.fetchOpenOrdersDefault("EXCHANGE", false, (items, error) -> then.run()));
    }

    /**
     * Returns true on a null response or any error, after showing the error's message or the
     * generic wallet error. In both cases it hides loading and sets loaded.
     */
    private boolean failed(Object response, GenericError error) {
        view.hideLoading();
        loaded = true;
        if (response == null || error != null) {
            view.onSelect();
            view.onShowAll();
            String message = error != null && error.getMessage() != null ? error.getMessage() : context.getString(R.string.wallet_error);
            view.onError(message);
            return true;
        }
        return false;
    }

    private void onGenericLoaded(GenericBalanceResponse response, GenericError error) {
        if (failed(response, error)) {
            // Null is sent so the view drops the previous spot balances.
            view.onGenericBalanceUpdated(null);
            return;
        }
        response.setWalletType(walletType);
        response.setOptionsAvailable(true);
        // getSelectedTotalValue reads the fiat total for a fiat unit and the total value for a coin, so both are set in it.
        String totalSymbol = totalSymbols()[totalSymbolIndex];
        response.setSelectedWalletTotalCurrency(totalSymbol);
        // With index 1 the unit is USDT and the total value takes the fiat total. With index 0
        // (BTC) neither branch runs and the response's own totals stay. With index 2 the fiat
        // total takes the base-currency value when that currency counts as fiat.
        if ("USDT".equals(totalSymbol)) {
            response.setTotalValue(response.getTotalFiatValue());
        } else if (FormatUtils.isFiatCurrency(totalSymbol)) {
            response.setTotalFiatValue(response.getWalletValueInBaseCurrency());
        }
        fiatSymbol = response.getFiatSymbol();
        // Sorting a copy leaves the response's own list in the order it arrived.
        showBalances(new ArrayList<CurrencyBalanceItem>(response.getBalances()));
        view.onGenericBalanceUpdated(response);
        // Only the spot path sends the sorted coin list with its sort-order key here.
        view.onCoinsLoaded(balances, sortOrder());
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
        showBalances(new ArrayList<CurrencyBalanceItem>(response.getBalances()));
        // While a coin is owed, the debt view (debt ratio, total debt) takes the place of the list of either kind.
        if (inDebt()) {
            view.onMarginRowChanged(response, true, "BTC");
        } else if (splitWallets) {
            view.onMarginSummaryUpdated(response, response.getTotalFiatValue(), fiatSymbol, true);
        } else {
            view.onMarginNavUpdated(response, response.getTotalFiatValue(), fiatSymbol, false, "BTC");
        }
        view.showMarginLayout();
    }

    /**
     * An inner class, so its callbacks read and write the presenter's fields and balances
     * directly.
     */
    private class FuturesReceiver {
        /**
         * The conversion callback's own result and error are ignored; show runs on the response
         * object handed to applyExchangeConversion.
         */
        void onResult(FuturesBalanceResponse response, GenericError error) {
            if (failed(response, error)) {
                return;
            }
            // The rows and totals are valued from the futures markets' prices before they are shown.
            balanceManager.applyExchangeConversion(response, tradingMode, (valued, valueError) -> show(response));
        }

        /**
         * showBalances must run before the COIN-M loop, since the loop sums over the freshly
         * stored balances.
         */
        void show(FuturesBalanceResponse response) {
            fiatSymbol = response.getFiatSymbol();
            showBalances(new ArrayList<CurrencyBalanceItem>(response.getBalances()));
            // The fiat line is the dollar total in the user's fiat currency.
            response.setTotalFiatValue(FormatUtils.multiplyScaled(response.getTotalFiatValue(), CurrenciesRepository.getInstance(context).getFiatRate()));
            // The headline total is the margin balance, in the account's margin coin; COIN-M's coins add up once valued
            // in BTC, as on the other wallet screen.
            if (coinM) {
                // For COIN-M the headline margin balance becomes the total value.
                response.setTotalMarginBalance(response.getTotalValue());
                // The account lines add each coin's own figure valued in BTC, as the headline does.
                double btcPrice = MarketStatsStore.getBtcPrice(tradingMode, true);
                double wallet = 0, used = 0, unrealized = 0;
                for (CurrencyBalanceItem item : balances) {
                    // Each coin's rate is its price over the BTC price. For example, a coin priced
                    // 2000 with BTC at 40000 gives 0.05, so a wallet balance of 3 adds 0.15 BTC to
                    // the wallet sum.
                    double rate = FormatUtils.divideScaled(MarketStatsStore.getPrice(item.getCurrency(), tradingMode), btcPrice);
                    wallet += item.getWalletBalance() * rate;
                    used += item.getUsedMargin() * rate;
                    unrealized += item.getUnrealizedPnl() * rate;
                }
                response.setTotalWalletBalance(wallet);
                response.setTotalInitialMargin(used);
                response.setTotalUnrealizedProfit(unrealized);
            }
            // The rows show the chosen wallet type; on the unrealized PnL type so do the headline and the fiat line.
            response.setWalletType(walletType);
            // Runs after the COIN-M sums, so under COIN-M the headline takes the BTC-summed
            // unrealized profit.
            if (walletType == AppConstants.ExtraType.UPNL_WALLET) {
                response.setTotalMarginBalance(response.getTotalUnrealizedProfit());
                response.setTotalFiatValue(response.getWalletValueInBaseCurrency());
            }
            // FUT_USDC gives USDC even when coinM is set; otherwise COIN-M gives BTC and USDT-M
            // gives USDT.
            String totalSymbol = "FUT_USDC".equals(tradingMode) ? "USDC" : coinM ? "BTC" : "USDT";
            if (splitWallets) {
                view.onFuturesNavUpdated(response, response.getTotalFiatValue(), fiatSymbol, true, totalSymbol);
            } else {
                view.onFuturesMarginRowChanged(response, true, totalSymbol);
            }
            view.showMarginLayout();
        }
    }

    /**
     * True as soon as any coin has a positive borrowed amount; an empty list gives false.
     */
    private boolean inDebt() {
        for (CurrencyBalanceItem item : balances) {
            if (item.getBorrowed() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The empty message and the pie are independent: with pieShown true, an empty list still
     * reaches setupPieChart.
     */
    private void showBalances(ArrayList<CurrencyBalanceItem> items) {
        balances = items;
        sort();
        if (balances.isEmpty()) {
            view.onMessage(context.getString(R.string.wallet_no_balances));
        }
        if (pieShown) {
            view.setupPieChart(balances, fiatSymbol);
        }
    }

    // ---- sorting -------------------------------------------------------------------------------------------------

    private String sortOrder() {
        // For example, price sorted largest first gives "price_top_down".
        return sortKey + (sortDescending ? "_top_down" : "_down_top");
    }

    /**
     * Names compare without case, and a null currency compares as the text "null". Price and
     * holdings compare the fiat figures. Collections.sort is stable, so equal rows keep their
     * previous order.
     */
    private void sort() {
        Comparator<CurrencyBalanceItem> comparator;
        if ("name".equals(sortKey)) {
            comparator = (a, b) -> String.valueOf(a.getCurrency()).compareToIgnoreCase(String.valueOf(b.getCurrency()));
        } else if ("price".equals(sortKey)) {
            comparator = (a, b) -> Double.compare(a.getPriceFiat(), b.getPriceFiat());
        } else {
            comparator = (a, b) -> Double.compare(a.getBalanceFiat(), b.getBalanceFiat());
        }
        Collections.sort(balances, sortDescending ? comparator.reversed() : comparator);
    }

    /**
     * Tapping the current column flips the direction. A new column starts ascending for name and
     * descending otherwise. For example, from holdings descending, tapping name gives
     * "name_down_top", and tapping name again gives "name_top_down".
     */
    private void sortBy(String key) {
        if (key.equals(sortKey)) {
            sortDescending = !sortDescending;
        } else {
            sortKey = key;
            sortDescending = !"name".equals(key);
        }
        sort();
        view.onCoinsLoaded(balances, sortOrder());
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

    // ---- selectors -----------------------------------------------------------------------------------------------

    public void onTradingModeSelected(String mode) {
        // A null mode or the mode already shown causes no reload.
        if (mode != null && !mode.equals(tradingMode)) {
            tradingMode = mode;
            view.onShowAll();
            refresh();
        }
    }

    public void onWalletTypeSelected(AppConstants.ExtraType type) {
        // Any type, even the current one, triggers a full reload.
        walletType = type;
        refresh();
    }

    public void selectUsdtMFutures() {
        coinM = false;
        refresh();
    }

    public void selectCoinMFutures() {
        coinM = true;
        refresh();
    }

    public void selectAllWallets() {
        splitWallets = false;
        refresh();
    }

    public void selectSplitWallets() {
        splitWallets = true;
        refresh();
    }

    private String[] totalSymbols() {
        // The base currency is read on each call, so a settings change applies on the next load.
        // The array always has three entries.
        return new String[]{"BTC", "USDT", AppSettings.getInstance(context).getBaseCurrency()};
    }

    /** A tap on the total's symbol moves it to the next unit. */
    public void onSymbolSelectorClicked() {
        // The index cycles 0, 1, 2, 0: BTC, USDT, then the base currency. The selected coin is
        // cleared first with null.
        view.onCurrencyBalanceUpdated(null, fiatSymbol);
        totalSymbolIndex = (totalSymbolIndex + 1) % totalSymbols().length;
        refresh();
    }

    // ---- pie -----------------------------------------------------------------------------------------------------

    public void onPieChartToggled() {
        // Turning the pie on draws it from the balances already held, without a reload.
        pieShown = !pieShown;
        view.onSetVisible(pieShown);
        if (pieShown) {
            view.setupPieChart(balances, fiatSymbol);
            view.onRestoreState();
        } else {
            view.onRetry();
        }
    }

    public void onPieItemSelected(CurrencyBalanceItem item) {
        view.onCurrencyBalanceUpdated(item, fiatSymbol);
    }

    public void onBalanceItemClicked(CurrencyBalanceItem item) {
        if (pieShown) {
            view.onCurrencyBalanceUpdated(item, fiatSymbol);
        }
    }

    // ---- options button ------------------------------------------------------------------------------------------

    public void onOptionsClicked() {
        // Demo mode is checked first. MARGIN then depends on keys, FUTURES splits on coinM,
        // FUT_USDC shares the USDT-M branch, and every other mode takes the last branch.
        if (AppSettings.getInstance(context).isDemoMode()) {
            view.onSyncComplete();
        } else if ("MARGIN".equals(tradingMode)) {
            if (canOpenWalletHistory()) {
                view.onShowLoader();
            } else {
                view.onHideAll();
            }
        } else if ("FUTURES".equals(tradingMode) && coinM) {
            view.showFuturesCoinMOptionsMenu();
        } else if ("FUTURES".equals(tradingMode) || "FUT_USDC".equals(tradingMode)) {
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
        // False for handed-in credentials, margin mode, demo mode, or missing keys.
        return hasKeys() && givenCredentials == null && !"MARGIN".equals(tradingMode) && !AppSettings.getInstance(context).isDemoMode();
    }

    public boolean canBorrow() {
        return "MARGIN".equals(tradingMode) && hasKeys();
    }

    /**
     * Repaying has exactly the same conditions as borrowing.
     */
    public boolean canRepay() {
        return canBorrow();
    }

    /**
     * Moves the whole available amount of the first coin held in this wallet to the other account (spot to the
     * futures wallet and back).
     */
    public void transfer() {
        // The list passed is in the current sort order.
        accountActions.transfer(balances, tradingMode, view);
    }

    public void canBorrowAction() {
        accountActions.loan(true, balances, view);
    }

    public void repay() {
        accountActions.loan(false, balances, view);
    }

    public void onStatusAcknowledged() {
        refresh();
    }

    public void onWarningAcknowledged() {
        view.onFinish();
    }

    public void onErrorDismissed() {
        view.onFinish();
    }

    // ---- wallet history ------------------------------------------------------------------------------------------

    private String historyType() {
        // For example, FUTURES with coinM gives "FUT_COIN_M", FUTURES without it gives "FUTURES",
        // and MARGIN stays "MARGIN".
        return "FUTURES".equals(tradingMode) && coinM ? "FUT_COIN_M" : tradingMode;
    }

    /**
     * When not tracking, shows the empty state and loads nothing. Otherwise the flag given to
     * onSetLoading is false before the load and true once any answer arrives.
     */
    private void loadHistory() {
        if (!historyTracker.isTracking()) {
            view.onEmptyState();
            return;
        }
        view.showWalletHistoryContainer();
        view.onSetLoading(false);
        historyTracker.load((history, failed) -> {
            view.onSetLoading(true);
            if (failed) {
                view.onNavFilter(context.getString(R.string.wallet_error));
                return;
            }
            view.onRefreshPrices();
            view.onSortNav();
            // With zero or one entry no chart is drawn; the panel is collapsed and the history
            // hidden instead.
            if (history.size() < 2) {
                view.onCollapsePanel();
                view.onHideHistory();
                return;
            }
            view.onRowLongClick();
            view.onSectionsLoaded(history, fiatSymbol);
        });
    }

    public void openWalletHistory() {
        view.onPause2();
    }

    public void onHistoryClicked() {
        view.onPause2();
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

    public void enableWalletHistory() {
        view.onRefreshFutures();
    }

    public void onStartTrackingConfirmed() {
        // Tracking starts, then the history loads at once rather than on the next refresh.
        historyTracker.startTracking();
        loadHistory();
    }

    public void disableWalletHistory() {
        historyTracker.stopTracking();
        view.onEmptyState();
        view.onHideDetailsPanel();
    }

    public void showWalletHistory() {
        view.showWalletHistoryContainer();
        loadHistory();
    }

    public void resetWalletHistory() {
        pendingReset = true;
        view.onShowChart();
    }

    public void onResetConfirmed() {
        if (pendingReset) {
            pendingReset = false;
            // The reset runs only after the confirmation, never straight from resetWalletHistory.
            historyTracker.reset();
            view.onShowDetailsPanel();
            loadHistory();
        }
    }

    public void restoreWalletHistory() {
        view.onDisableSort();
        view.onResume2();
        view.onOpenMenu();
        view.onCloseMenu();
        // Lists the tracker's backups for the user to pick from.
        view.onOrdersLoaded(historyTracker.backups());
    }

    public void onBackupClicked(WalletHistoryBackupItem backup) {
        pendingBackup = backup;
        // The prompt title joins the restore label and the backup's wallet type.
        view.onBackupItemSelected(context.getString(R.string.restore_wallet_history) + ": " + backup.getWalletType(), backup);
    }

    public void selectBackup(WalletHistoryBackupItem backup) {
        view.onResume2();
        // A null argument falls back to the backup remembered by onBackupClicked.
        historyTracker.restore(backup != null ? backup : pendingBackup, error -> {
            view.onOpenMenu();
            view.onOpenFilters();
            if (error != null) {
                view.onWarning(error.getMessage() != null ? error.getMessage() : context.getString(R.string.wallet_error));
            } else {
                view.onLabelChanged(context.getString(R.string.wallet_history_restored));
                loadHistory();
            }
        });
    }

    public void onCloseBackupView() {
        view.onOpenFilters();
    }

    public void openWalletHistoryTutorial() {
        view.onLabelChanged(context.getString(R.string.wallet_history_tutorial_text));
    }

    public void onHistoryLastClicked() {
        view.onCollapseRows();
        view.onHideChart();
    }

    public void onHistoryAllTimeClicked() {
        view.onShowCurrencies();
        view.onCloseFilters();
    }

    // ---- virtual wallet ------------------------------------------------------------------------------------------

    public void toggleVirtualMode() {
        AppSettings settings = AppSettings.getInstance(context);
        // Flips the stored demo flag, updates the menu icon, then reloads; refresh then takes the
        // virtual path or the real one.
        settings.setDemoMode(!settings.isDemoMode());
        refreshMenuState();
        refresh();
    }

    public void cloneRealWallet() {
        // Without keys nothing is cloned and no loading is shown.
        if (!hasKeys()) {
            view.onHideLoader();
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

    public void addCoin() {
        virtualWallet.addCoin();
        // The status text is filled with VirtualWalletActions' added amount and coin.
        view.onStatusChanged(context.getString(R.string.wallet_virtual_coin_added,
                String.valueOf(VirtualWalletActions.ADDED_AMOUNT), VirtualWalletActions.ADDED_COIN));
    }

    public void resetWallet() {
        virtualWallet.resetWallet();
        view.onStatusChanged(context.getString(R.string.wallet_virtual_reset));
    }

    public void resetProfits() {
        // The current balances are handed over for the profit reset.
        virtualWallet.resetProfits(balances);
        view.onStatusChanged(context.getString(R.string.wallet_virtual_profits_reset));
    }

    public void openTutorials() {
        view.onLabelChanged(context.getString(R.string.wallet_tutorial_text));
    }

    // ---- header --------------------------------------------------------------------------------------------------

    public void onConnectExchangeClicked() {
        // The activity is preferred as the form's context, and refresh is passed as the form's
        // callback.
        new ExchangeKeyForm(activity != null ? activity : context, ordersInteractor, this::refresh).show();
    }

    public void onMenuClicked() {
        view.onQuit();
    }

    public void onBackPressed() {
        // A dialog fragment with a live dialog closes itself; otherwise the activity handles back,
        // and with neither nothing happens.
        if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
            view.close();
        } else if (activity != null) {
            activity.onBackPressed();
        }
    }
}
