/*
 * Fetches wallet balances through repositories, values them, and keeps one history point per
 * wallet and day in a local database. The balance fetches subscribe a repository Observable on the
 * inherited schedulers and pass the response, or a new GenericError on failure, to a callback; all
 * subscriptions share one CompositeSubscription that dispose clears. buildWalletHistoryItem turns
 * a balance response plus market summaries into a point whose coins and rates are stored as
 * slash-separated text, and updateAllWalletHistory saves one such point per enabled wallet a day.
 * loadWalletHistory and loadWalletHistoryItems parse that text back, scale it to fiat and pad
 * missing days.
 */
package app.orders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.settings.domain.model.APIKeyStatus;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FundingBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.VirtualBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryBackupItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryItem;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;
import com.zalvelio.forbittrex.modules.trading.domain.repository.VirtualBalanceRepository;
import com.zalvelio.forbittrex.modules.trading.domain.repository.WalletSyncManager;

import base.SchedulerBase;

import i0.WalletHistoryDatabase;

import app.response.ActionCallback;
import app.response.ErrorCallback;
import app.response.ExchangeBalanceCallback;
import app.response.FundingBalanceCallback;
import app.response.FuturesBalanceCallback;
import app.response.FuturesBalanceReceiver;
import app.response.GenericBalanceCallback;
import app.response.GenericBalanceReceiver;
import app.response.ItemListCallback;
import app.response.ItemListResultCallback;
import app.response.ListCallback;
import app.response.ListReceiver;
import app.response.MarginBalanceCallback;
import app.response.MarketItemsCallback;
import app.response.TickerCallback;
import app.response.TreeMapCallback;
import app.response.VirtualBalanceCallback;
import app.response.WalletHistoryCallback;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import settings.AppSettings;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import v.WalletHistoryStore;

import app.util.AccountSections;
import app.util.AnalyticsLogger;
import app.util.AppConstants;
import app.util.CoinLists;
import app.util.DateUtils;
import app.util.ExchangeInfoStore;
import app.util.FormatUtils;
import app.util.MarketStatsStore;

public class BalanceHistoryManager extends SchedulerBase {

    /**
     * Built once in the constructor with the same schedulers and context; the conversion helpers
     * in this package reach it through getService to request market summaries.
     */
    private OrdersInteractor balanceService;
    private Context context;

    /**
     * Written only through setPendingUpdates, which the conversion callbacks call with 0 when they
     * deliver their result.
     */
    private int pendingUpdates = 0;
    /**
     * Pattern of stored history timestamps: hours, minutes and seconds, then day, month and year.
     * buildWalletHistoryItem writes the same pattern as a literal, so the two must change together
     * or day lookups stop matching.
     */
    private String timeFormat = "HH:mm:ss dd-MM-yyyy";
    /**
     * Day-only pattern used to compare points by calendar day; converting a timestamp to it drops
     * the time of day, so two points of the same day give equal strings.
     */
    private String dateFormat = "dd/MM/yyyy";
    /**
     * Handler bound to the main looper; dispose sets it to null.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Collects the Rx subscriptions started here so dispose can cancel them together. Once dispose
     * sets it to null, the methods that check it skip their work and their callbacks are not
     * called.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * The two schedulers set where the balance fetches run and where their callbacks are
     * delivered; the context is kept for all AppSettings and repository lookups.
     */
    public BalanceHistoryManager(Scheduler observeScheduler, Scheduler subscribeScheduler, Context context) {
        super(observeScheduler, subscribeScheduler);
        this.context = context;
        // Runs after context is assigned, because the interactor is built with that context.
        initService(observeScheduler, subscribeScheduler);
    }

    private void initService(Scheduler observeScheduler, Scheduler subscribeScheduler) {
        balanceService = new OrdersInteractor(observeScheduler, subscribeScheduler, context);
    }

    /**
     * Package-level access for the conversion callbacks, which need the context for
     * CurrenciesRepository.
     */
    Context getContext() {
        return context;
    }

    /**
     * Called with 0 by the conversion callbacks once a conversion has delivered its result.
     */
    void setPendingUpdates(int pendingUpdates) {
        this.pendingUpdates = pendingUpdates;
    }

    // One entry per day from the first to the last item; days without an item get a placeholder copy
    private ArrayList<WalletHistoryItem> buildDailyHistory(ArrayList<WalletHistoryItem> items, boolean excludeToday) {
        // Items are expected oldest first: the first and last items set the day range, and the
        // search for each day stops at the first item that is not before that day.
        ArrayList<WalletHistoryItem> result = new ArrayList<>();
        if(items != null && items.size() > 0) {
            // Today's day string is only compared when excludeToday is set, which lets
            // loadWalletHistoryItems leave today's slot to a live point it appends itself.
            String todayDate = DateUtils.formatDate(new Date(), dateFormat);
            String firstDate = DateUtils.convertDate(items.get(0).getTimestamp(), timeFormat, dateFormat);
            String lastDate = DateUtils.convertDate(items.get(items.size() - 1).getTimestamp(), timeFormat, dateFormat);
            // If either end timestamp converts to null or empty text, no day is produced and the
            // empty list is returned.
            if (firstDate != null && !firstDate.isEmpty() && lastDate != null && !lastDate.isEmpty()) {
                Date nextDate = DateUtils.parseDate(firstDate, dateFormat);
                boolean cycle = true;
                // The end test against lastDate runs after the current day has been handled, so
                // the last day itself is included in the result.
                while (cycle) {
                    String date = DateUtils.formatDate(nextDate, dateFormat);
                    if (!excludeToday || !date.equalsIgnoreCase(todayDate)) {
                        boolean found = false;
                        WalletHistoryItem clonedHist = null;
                        // clonedHist ends as the first item whose day is not before the current
                        // day; a placeholder for a gap day is therefore copied from the next later
                        // item, not the earlier one.
                        for (WalletHistoryItem hist : items) {
                            clonedHist = hist;
                            Date next = DateUtils.parseDate(DateUtils.convertDate(hist.getTimestamp(), timeFormat, dateFormat), dateFormat);
                            if (next.before(nextDate)) {
                                continue;
                            }
                            // Equal days mean a real point exists for this day; a later day means
                            // a gap. Example: items on days 1 and 3 give day 1 (real), day 2 (copy
                            // of the day-3 item, marked placeholder) and day 3 (real).
                            found = nextDate.compareTo(next) == 0;
                            break;
                        }
                        if (found) {
                            // The item object itself is put into the result, so callers that
                            // change entries of the result also change the objects in the input
                            // list.
                            WalletHistoryItem item = clonedHist;
                            result.add(item);
                        } else {
                            // The copy keeps the neighbour's values; only its timestamp is set to
                            // the gap day in the full pattern and it is marked as a placeholder.
                            WalletHistoryItem item = new WalletHistoryItem(clonedHist);
                            item.setTimestamp(DateUtils.formatDate(nextDate, timeFormat));
                            item.setPlaceholder(true);
                            result.add(item);
                        }
                    }
                    if (date.equalsIgnoreCase(lastDate)) {
                        cycle = false;
                    }
                    // Calendar arithmetic steps by calendar day instead of adding a fixed number
                    // of milliseconds, keeping the day sequence right across clock changes.
                    Calendar c = Calendar.getInstance();
                    c.setTime(nextDate);
                    c.add(Calendar.DATE, 1);
                    nextDate = c.getTime();
                }
            }
        }
        return result;
    }

    /**
     * Reads the virtual balances from the repository directly, without an Observable.
     */
    public ArrayList<CurrencyBalanceItem> getAllWalletItems() {
        return VirtualBalanceRepository.getInstance(context).getVirtualBalances();
    }

    /**
     * Sums the third slash field of each '#'-separated entry in the stored virtual-balance text,
     * which saveVirtualBalances writes as currency/balance/balanceCrypto. Example:
     * BTC/0.5/0.5#ETH/2.0/0.1 gives 0.6. Entries with fewer than three fields are skipped, empty
     * text gives 0, and a non-numeric third field throws NumberFormatException to the caller.
     */
    public double sumStoredBalances() {
        double sum = 0.00;
        String balances = AppSettings.getInstance(context).getVirtualBalances();
        if(balances != null) {
            String[] split = balances.split("#");
            for(String item : split) {
                String[] coins = item.split("/");
                if(coins.length >= 3) {
                    double storedBalance = Double.valueOf(coins[2]);
                    sum += storedBalance;
                }
            }
        }
        return sum;
    }

    /**
     * Returns seconds since the epoch. A stored 0 means the time was never set: the current time
     * is used and written back, so later calls return that same value until something else writes
     * it.
     */
    public long getLastUpdateTime() {
        long lastUpdate = AppSettings.getInstance(context).getLastUpdateTime();
        if(lastUpdate == 0) {
            lastUpdate = System.currentTimeMillis() / 1000;
        }
        AppSettings.getInstance(context).setLastUpdateTime(lastUpdate);
        return lastUpdate;
    }

    /**
     * Reads the market flag for the selected account index in the current demo or live mode;
     * enableMarket and disableMarket write the same flag.
     */
    public boolean isAccountEnabled(String type) {
        int accountId = AppSettings.getInstance(context).getAccountIndex();
        boolean demo = AppSettings.getInstance(context).isDemoMode();
        return AppSettings.getInstance(context).isMarketEnabled(accountId, type, demo);
    }

    public boolean isOnlineSyncEnabled() {
        return AppSettings.getInstance(context).isOnlineSyncEnabled();
    }

    public void saveLocalBalance(String currency, double balance) {
        VirtualBalanceRepository.getInstance(context).saveBalance(currency, balance);
    }

    /**
     * Passes the store's items on unchanged, with no parsing, valuing or day padding, unlike
     * loadWalletHistory. A null receiver drops the result.
     */
    public void loadCachedHistory(String type, ListReceiver receiver) {
        WalletHistoryStore.getInstance(context).loadItems(type, new WalletHistoryStore.ItemsCallback() {
            @Override
            public void onItems(ArrayList<WalletHistoryItem> items) {
                if(receiver != null) {
                    receiver.onItems(items);
                }
            }
        });
    }

    /**
     * Loads currencies first; ExchangeBalanceConverter then requests market summaries for
     * baseCurrency as its account type, and ConvertedBalanceCallback prices the response in place
     * before handing it to callback. A null response does nothing and the callback is never
     * called.
     */
    public void applyConversion(GenericBalanceResponse response, String baseCurrency, GenericBalanceReceiver callback) {
        if(response != null) {
            loadCurrencies(new ExchangeBalanceConverter(this, baseCurrency, response, callback));
        }
    }

    /**
     * Same chain as applyConversion but through FuturesBalanceConverter, whose callback prices
     * each balance from MarketStatsStore prices instead of market pairs. A null response returns
     * at once without calling the callback.
     */
    public void applyExchangeConversion(GenericBalanceResponse response, String baseCurrency, GenericBalanceReceiver callback) {
        if(response == null) {
            return;
        }
        loadCurrencies(new FuturesBalanceConverter(this, baseCurrency, response, callback));
    }

    /**
     * Repository work runs on subscribeScheduler and the callback on observeScheduler, both
     * inherited from SchedulerBase. The methods below that take a typed callback follow this same
     * pattern with a different repository call.
     */
    public void fetchExchangeBalance(boolean forceOnline, APICredentials credentials, ExchangeBalanceCallback callback) {
        if(subscriptions != null) {
            Observable<Pair<ExchangeBalanceResponse, GenericError>> result = OrdersRepository.getInstance(context).fetchAssetBalancesFor(forceOnline, credentials);
            subscriptions.add(result.subscribeOn(subscribeScheduler).observeOn(observeScheduler).subscribe(new Subscriber<Pair<ExchangeBalanceResponse, GenericError>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // The Throwable itself is not passed on; the callback only sees a blank
                    // GenericError and a null response.
                    GenericError error = new GenericError();
                    if(callback != null) {
                        callback.onResult(null, error);
                    }
                }

                @Override
                public void onNext(Pair<ExchangeBalanceResponse, GenericError> result) {
                    // A non-null pair is passed through as it is, so the callback may receive a
                    // response and an error together, or both as null.
                    ExchangeBalanceResponse response = null;
                    GenericError error = null;
                    if(result == null) {
                        error = new GenericError();
                    }
                    else {
                        response = result.first;
                        error = result.second;
                    }
                    if(callback != null) {
                        callback.onResult(response, error);
                    }
                }
            }));
        }
    }

    /**
     * Same fetch with the credentials argument set to null.
     */
    public void fetchExchangeBalanceNoKeys(boolean forceOnline, ExchangeBalanceCallback callback) {
        fetchExchangeBalance(forceOnline, null, callback);
    }

    /**
     * Emits the currency map from CurrenciesRepository. The two converters ignore both the map and
     * the error, using this call only as the step before requesting market summaries; a null map
     * is passed on with a new GenericError.
     */
    public void loadCurrencies(TreeMapCallback callback) {
        if(subscriptions != null) {
            Observable<TreeMap> result = CurrenciesRepository.getInstance(context).getCurrencies();
            subscriptions.add(result.subscribeOn(subscribeScheduler).observeOn(observeScheduler).subscribe(new Subscriber<TreeMap>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    GenericError error = new GenericError();
                    if(callback != null) {
                        callback.onResult(null, error);
                    }
                }

                @Override
                public void onNext(TreeMap result) {
                    GenericError error = null;
                    if(result == null) {
                        error = new GenericError();
                    }
                    if(callback != null) {
                        callback.onResult(result, error);
                    }
                }
            }));
        }
    }

    /**
     * Same subscribe-and-deliver pattern as fetchExchangeBalance, for the repository's
     * fetchBalance.
     */
    public void fetchFundingBalance(boolean forceOnline, APICredentials credentials, FundingBalanceCallback callback) {
        if(subscriptions != null) {
            Observable<Pair<FundingBalanceResponse, GenericError>> result = OrdersRepository.getInstance(context).fetchBalance(forceOnline, credentials);
            subscriptions.add(result.subscribeOn(subscribeScheduler).observeOn(observeScheduler).subscribe(new Subscriber<Pair<FundingBalanceResponse, GenericError>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    GenericError error = new GenericError();
                    if(callback != null) {
                        callback.onResult(null, error);
                    }
                }

                @Override
                public void onNext(Pair<FundingBalanceResponse, GenericError> result) {
                    FundingBalanceResponse response = null;
                    GenericError error = null;
                    if(result == null) {
                        error = new GenericError();
                    }
                    else {
                        response = result.first;
                        error = result.second;
                    }
                    if(callback != null) {
                        callback.onResult(response, error);
                    }
                }
            }));
        }
    }

    public void fetchFundingBalanceNoKeys(boolean forceOnline, FundingBalanceCallback callback) {
        fetchFundingBalance(forceOnline, null, callback);
    }

    /**
     * Same pattern for the repository's getFuturesBalance.
     */
    public void fetchFuturesBalance(boolean forceOnline, APICredentials credentials, FuturesBalanceCallback callback) {
        if(subscriptions != null) {
            Observable<Pair<FuturesBalanceResponse, GenericError>> result = OrdersRepository.getInstance(context).getFuturesBalance(forceOnline, credentials);
            subscriptions.add(result.subscribeOn(subscribeScheduler).observeOn(observeScheduler).subscribe(new Subscriber<Pair<FuturesBalanceResponse, GenericError>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    GenericError error = new GenericError();
                    if(callback != null) {
                        callback.onResult(null, error);
                    }
                }

                @Override
                public void onNext(Pair<FuturesBalanceResponse, GenericError> result) {
                    FuturesBalanceResponse response = null;
                    GenericError error = null;
                    if(result == null) {
                        error = new GenericError();
                    }
                    else {
                        response = result.first;
                        error = result.second;
                    }
                    if(callback != null) {
                        callback.onResult(response, error);
                    }
                }
            }));
        }
    }

    public void fetchFuturesBalanceNoKeys(boolean forceOnline, FuturesBalanceCallback callback) {
        fetchFuturesBalance(forceOnline, null, callback);
    }

    /**
     * Same pattern for the repository's getFuturesBalanceAlt; the result is the same
     * FuturesBalanceResponse type.
     */
    public void fetchFuturesCoinBalance(boolean forceOnline, APICredentials credentials, FuturesBalanceCallback callback) {
        if(subscriptions != null) {
            Observable<Pair<FuturesBalanceResponse, GenericError>> result = OrdersRepository.getInstance(context).getFuturesBalanceAlt(forceOnline, credentials);
            subscriptions.add(result.subscribeOn(subscribeScheduler).observeOn(observeScheduler).subscribe(new Subscriber<Pair<FuturesBalanceResponse, GenericError>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    GenericError error = new GenericError();
                    if(callback != null) {
                        callback.onResult(null, error);
                    }
                }

                @Override
                public void onNext(Pair<FuturesBalanceResponse, GenericError> result) {
                    FuturesBalanceResponse response = null;
                    GenericError error = null;
                    if(result == null) {
                        error = new GenericError();
                    }
                    else {
                        response = result.first;
                        error = result.second;
                    }
                    if(callback != null) {
                        callback.onResult(response, error);
                    }
                }
            }));
        }
    }

    public void fetchFuturesCoinBalanceNoKeys(boolean forceOnline, FuturesBalanceCallback callback) {
        fetchFuturesCoinBalance(forceOnline, null, callback);
    }

    /**
     * Same pattern for getUsdcFuturesBalance, delivering to a FuturesBalanceReceiver instead of a
     * FuturesBalanceCallback.
     */
    public void fetchFuturesUsdBalance(boolean forceOnline, APICredentials credentials, FuturesBalanceReceiver callback) {
        if(subscriptions != null) {
            Observable<Pair<FuturesBalanceResponse, GenericError>> result = OrdersRepository.getInstance(context).getUsdcFuturesBalance(forceOnline, credentials);
            subscriptions.add(result.subscribeOn(subscribeScheduler).observeOn(observeScheduler).subscribe(new Subscriber<Pair<FuturesBalanceResponse, GenericError>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    GenericError error = new GenericError();
                    if(callback != null) {
                        callback.onResult(null, error);
                    }
                }

                @Override
                public void onNext(Pair<FuturesBalanceResponse, GenericError> result) {
                    FuturesBalanceResponse response = null;
                    GenericError error = null;
                    if(result == null) {
                        error = new GenericError();
                    }
                    else {
                        response = result.first;
                        error = result.second;
                    }
                    if(callback != null) {
                        callback.onResult(response, error);
                    }
                }
            }));
        }
    }

    public void fetchFuturesUsdBalanceNoKeys(boolean forceOnline, FuturesBalanceReceiver callback) {
        fetchFuturesUsdBalance(forceOnline, null, callback);
    }

    /**
     * Cross margin set to true and credentials to null.
     */
    public void fetchMarginBalance(boolean forceOnline, MarginBalanceCallback callback) {
        fetchMarginBalanceFull(forceOnline, true, null, callback);
    }

    /**
     * crossMargin goes straight to getAccountBalance; fetchMarginIsolatedBalance is this same call
     * with false.
     */
    public void fetchMarginBalanceFull(boolean forceOnline, boolean crossMargin, APICredentials credentials, MarginBalanceCallback callback) {
        if(subscriptions != null) {
            Observable<Pair<MarginBalanceResponse, GenericError>> result = OrdersRepository.getInstance(context).getAccountBalance(forceOnline, crossMargin, credentials);
            subscriptions.add(result.subscribeOn(subscribeScheduler).observeOn(observeScheduler).subscribe(new Subscriber<Pair<MarginBalanceResponse, GenericError>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    GenericError error = new GenericError();
                    if(callback != null) {
                        callback.onResult(null, error);
                    }
                }

                @Override
                public void onNext(Pair<MarginBalanceResponse, GenericError> result) {
                    MarginBalanceResponse response = null;
                    GenericError error = null;
                    if(result == null) {
                        error = new GenericError();
                    }
                    else {
                        response = result.first;
                        error = result.second;
                    }
                    if(callback != null) {
                        callback.onResult(response, error);
                    }
                }
            }));
        }
    }

    public void fetchMarginBalanceNoKeys(boolean forceOnline, boolean crossMargin, MarginBalanceCallback callback) {
        fetchMarginBalanceFull(forceOnline, crossMargin, null, callback);
    }

    /**
     * Equivalent to fetchMarginBalanceFull with crossMargin false.
     */
    public void fetchMarginIsolatedBalance(boolean forceOnline, APICredentials credentials, MarginBalanceCallback callback) {
        if(subscriptions != null) {
            Observable<Pair<MarginBalanceResponse, GenericError>> result = OrdersRepository.getInstance(context).getAccountBalance(forceOnline, false, credentials);
            subscriptions.add(result.subscribeOn(subscribeScheduler).observeOn(observeScheduler).subscribe(new Subscriber<Pair<MarginBalanceResponse, GenericError>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    GenericError error = new GenericError();
                    if(callback != null) {
                        callback.onResult(null, error);
                    }
                }

                @Override
                public void onNext(Pair<MarginBalanceResponse, GenericError> result) {
                    MarginBalanceResponse response = null;
                    GenericError error = null;
                    if(result == null) {
                        error = new GenericError();
                    }
                    else {
                        response = result.first;
                        error = result.second;
                    }
                    if(callback != null) {
                        callback.onResult(response, error);
                    }
                }
            }));
        }
    }

    public void fetchMarginIsolatedBalanceNoKeys(boolean forceOnline, MarginBalanceCallback callback) {
        fetchMarginIsolatedBalance(forceOnline, null, callback);
    }

    /**
     * In demo mode the callback gets an empty list and the database is not read. Otherwise it gets
     * the stored items, parsed into balance items, valued and padded to one per day, today's
     * recorded point included (the chart has no live item for today). The callback's error is
     * always null.
     */
    public void loadWalletHistory(String type, ItemListCallback callback) {
        // The selected account index chooses whose stored history is read; it is fetched before
        // the demo check but only used outside demo mode.
        int accountId = AppSettings.getInstance(context).getAccountIndex();
        boolean demo = AppSettings.getInstance(context).isDemoMode();
        if(demo) {
            if(callback != null) {
                callback.onResult(new ArrayList<WalletHistoryItem>(), null);
            }
            return;
        }
        // buildDailyHistory later treats the first returned item as the oldest and the last as the
        // newest, so the database order decides the padded range.
        ArrayList<WalletHistoryItem> items = WalletHistoryDatabase.getInstance().getWalletHistory(accountId, type, 30);
        String currency = getDefaultCurrency();
        // Rate of the user's default currency, multiplied into every fiat value computed for the
        // points below.
        double btcRate = CurrenciesRepository.getInstance(context).getRate(currency);
        for(WalletHistoryItem hist : items) {
            double multRate = 1.00;
            // The wallet's name from settings picks the scaling: a BTC wallet multiplies the rate
            // by the point's stored balanceAmount, a fiat-named wallet uses the rate alone, any
            // other keeps 1. Example: rate 0.9, balanceAmount 30000 and totalBalance 0.5 give
            // multRate 27000 and totalFiat 13500.
            String marketType = AppSettings.getInstance(context).getWalletName(hist.getWalletType());
            // Read for every point; it only labels the point and changes no value.
            String baseCurrency = getBaseCurrency();
            if(marketType.equalsIgnoreCase("BTC")) {
                multRate = btcRate * hist.getBalanceAmount();
            }
            else if(FormatUtils.isFiatCurrency(marketType)) {
                multRate = btcRate;
            }
            hist.setBaseCurrency(baseCurrency);
            hist.setCurrency(marketType);
            hist.setTotalFiat(hist.getTotalBalance() * multRate);
            // Coins text holds currency_balance entries joined by '/', and amounts text holds
            // currency_rate entries in the same order, as buildWalletHistoryItem writes them. The
            // two lists are paired by position.
            String coinsText = hist.getCurrencyNames();
            String amountsText = hist.getCurrencyAmounts();
            if(coinsText != null) {
                try {
                    String[] coins = coinsText.split("/");
                    String[] amounts = amountsText.split("/");
                    // Lists of different length are skipped entirely, leaving the point with no
                    // balance items.
                    if(coins.length == amounts.length) {
                        for(int k=0; k<coins.length; k++) {
                            String coin = coins[k];
                            String amount = amounts[k];
                            String[] coinSplit = coin.split("_");
                            String[] amountSplit = amount.split("_");
                            if(coins.length > 0 && amountSplit.length > 0) {
                                CurrencyBalanceItem item = new CurrencyBalanceItem();
                                String currencyName = coinSplit[0];
                                String tradingMarket = "";
                                boolean inContrarian = false;
                                // A dashed name carries a trading market: ETH-BTC_1.5 gives
                                // currency ETH, trading market BTC and available 1.5, while a name
                                // with three dash parts also marks the item inverse.
                                if(currencyName.contains("-")) {
                                    String[] mainSplit = currencyName.split("-");
                                    if(mainSplit.length >= 2) {
                                        currencyName = mainSplit[0];
                                        tradingMarket = mainSplit[1];
                                    }
                                    if(mainSplit.length >= 3) {
                                        inContrarian = true;
                                    }
                                    item.setWithTradingMarket(true);
                                }
                                item.setCurrency(currencyName);
                                item.setTradingMarket(tradingMarket);
                                item.setInverse(inContrarian);
                                item.setCurrencyLong(CurrenciesRepository.getInstance(context).getCurrencyName(currencyName));
                                // A missing balance field leaves 0, so the item is still listed,
                                // with zero values.
                                double availableBalance = 0;
                                if(coinSplit.length > 1) {
                                    availableBalance = Double.valueOf(coinSplit[1]);
                                }
                                item.setAvailable(availableBalance);
                                item.setBalance(availableBalance);

                                double priceFiat = 0.00;
                                double balanceFiat = 0.00;
                                double balanceCrypto = 0.00;
                                // The stored rate converts one unit into the wallet's total
                                // currency, and priceFiat scales it by multRate. Example, not
                                // inverse: balance 2, rate 0.05, multRate 20000 give priceFiat
                                // 1000, balanceFiat 2000 and balanceCrypto 0.1.
                                if(amountSplit.length > 1) {
                                    priceFiat = Double.valueOf(amountSplit[1]) * multRate;
                                    // An inverse item quoted in a fiat market already holds its
                                    // balance in fiat, so the fiat value is the balance itself and
                                    // the crypto value divides by the price instead of
                                    // multiplying.
                                    if(inContrarian) {
                                        if(tradingMarket != null && FormatUtils.isFiatCurrency(tradingMarket)) {
                                            balanceFiat = availableBalance;
                                            balanceCrypto = availableBalance / priceFiat;
                                        }
                                        else {
                                            balanceFiat = availableBalance * priceFiat;
                                            balanceCrypto = availableBalance * Double.valueOf(amountSplit[1]);
                                        }
                                    }
                                    else {
                                        balanceFiat = availableBalance * priceFiat;
                                        balanceCrypto = availableBalance * Double.valueOf(amountSplit[1]);
                                    }

                                }
                                item.setPriceFiat(priceFiat);
                                item.setBalanceFiat(balanceFiat);
                                item.setBalanceCrypto(balanceCrypto);
                                hist.getBalanceItems().add(item);
                            }
                        }
                    }
                }
                catch(Exception e) {
                    // A malformed entry stops the parsing of this item
                }
            }
            // A stored total of 0 is rebuilt from the parsed items: balanceCrypto values of 0.1
            // and 0.3 give total 0.4 and totalFiat 0.4 times multRate.
            if(hist.getTotalBalance() == 0) {
                double totalBalance = 0.00;
                for(CurrencyBalanceItem item : hist.getBalanceItems()) {
                    totalBalance += item.getBalanceCrypto();
                }
                hist.setTotalBalance(totalBalance);
                hist.setTotalFiat(totalBalance * multRate);
            }
        }
        // excludeToday is false because no live point is appended here.
        ArrayList<WalletHistoryItem> result = buildDailyHistory(items, false);
        if(callback != null) {
            callback.onResult(result, null);
        }
    }

    /**
     * For the backup's wallet type, local history is deleted before the restored items are saved.
     * If the store returns null items, the history ends up empty.
     */
    public void restoreBackup(final WalletHistoryBackupItem backup, final ErrorCallback callback) {
        // A null backup skips the store entirely and reports a new GenericError.
        if(backup != null) {
            WalletHistoryStore.getInstance(context).restoreBackup(backup, new WalletHistoryStore.BackupCallback() {
                @Override
                public void onItems(ArrayList<WalletHistoryItem> items, GenericError error) {
                    // An online copy that is missing or could not be read restores nothing: the local history stays.
                    if(error != null) {
                        if(callback != null) {
                            callback.onError(error);
                        }
                        return;
                    }
                    int accountId = AppSettings.getInstance(context).getAccountIndex();
                    WalletHistoryDatabase.getInstance().deleteHistory(accountId, backup.getWalletType());
                    if(items != null) {
                        for(WalletHistoryItem item : items) {
                            // Each restored item is moved onto the selected account and onto the
                            // backup's wallet type in upper case, whatever account and type it
                            // carried before.
                            String type = backup.getWalletType();
                            if(type != null) {
                                type = type.toUpperCase();
                            }
                            item.setWalletType(type);
                            item.setAccountId(accountId);
                            WalletHistoryDatabase.getInstance().saveItem(item);
                        }
                    }
                    // With online sync on, the store is asked to remove its history for this
                    // account and wallet type after the local restore.
                    if(AppSettings.getInstance(context).isOnlineSyncEnabled()) {
                        WalletHistoryStore.getInstance(context).removeHistory(accountId, backup.getWalletType());
                    }
                    if(callback != null) {
                        // onError with null is the success signal for this callback.
                        callback.onError(null);
                    }
                }
            });
        }
        else {
            callback.onError(new GenericError());
        }
    }

    /**
     * Same subscribe-and-deliver pattern as the balance fetches, for one ticker of currency
     * against baseCurrency in the given market.
     */
    public void fetchTicker(String currency, String baseCurrency, String market, TickerCallback callback) {
        if(subscriptions != null) {
            Observable<Pair<TickerResponse, GenericError>> result = OrdersRepository.getInstance(context).fetchTicker(currency, baseCurrency, true, market);
            subscriptions.add(result.subscribeOn(subscribeScheduler).observeOn(observeScheduler).subscribe(new Subscriber<Pair<TickerResponse, GenericError>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    GenericError error = new GenericError();
                    if(callback != null) {
                        callback.onResult(null, error);
                    }
                }

                @Override
                public void onNext(Pair<TickerResponse, GenericError> result) {
                    TickerResponse response = null;
                    GenericError error = null;
                    if(result == null) {
                        error = new GenericError();
                    }
                    else {
                        response = result.first;
                        error = result.second;
                    }
                    if(callback != null) {
                        callback.onResult(response, error);
                    }
                }
            }));
        }
    }

    /**
     * Unlike the other fetches, this one values the response before delivering it: each balance
     * gets priceFiat, fiatRate, balanceFiat, balanceCrypto and priceIncrement from
     * MarketStatsStore prices, and the response totals are set with BTC as total currency.
     */
    public void fetchGenericBalance(boolean forceOnline, APICredentials credentials, GenericBalanceCallback callback) {
        if(subscriptions != null) {
            Observable<Pair<GenericBalanceResponse, GenericError>> result = OrdersRepository.getInstance(context).fetchAssetBalancesFor(forceOnline, credentials);
            subscriptions.add(result.subscribeOn(subscribeScheduler).observeOn(observeScheduler).subscribe(new Subscriber<Pair<GenericBalanceResponse, GenericError>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    GenericError error = new GenericError();
                    if(callback != null) {
                        callback.onResult(null, error);
                    }
                }

                @Override
                public void onNext(Pair<GenericBalanceResponse, GenericError> result) {
                    GenericBalanceResponse response = null;
                    GenericError error = null;
                    if(result == null) {
                        error = new GenericError();
                    }
                    else {
                        response = result.first;
                        error = result.second;
                        if(response != null) {
                            // Fiat rate of the user's currency; only the per-balance fiat fields
                            // use it.
                            double btcRate = CurrenciesRepository.getInstance().getFiatRate();
                            double totalFiat = 0.00;
                            double totalBTC = 0.00;
                            double btcPrice = MarketStatsStore.getBtcPrice("EXCHANGE", true);
                            // With no positive BTC price or no balances the loop is skipped, and
                            // the totals below are still written, as 0.
                            if(btcPrice > 0 && !response.getBalances().isEmpty()) {
                                for(CurrencyBalanceItem balance : (ArrayList<CurrencyBalanceItem>) response.getBalances()) {
                                    String currency = balance.getCurrency();
                                    double price = MarketStatsStore.getPrice(currency, "EXCHANGE");
                                    double fiatRate = FormatUtils.multiplyScaled(price, btcRate);
                                    balance.setPriceFiat(fiatRate);
                                    balance.setFiatRate(fiatRate);
                                    // Example: balance 2 at symbol rate 150 with btcPrice 30000
                                    // gives a dollar value of 300 and balanceCrypto 0.01. fiatRate,
                                    // priceFiat and balanceFiat are in the selected currency (the
                                    // dollar figures times its fiat rate); the totals stay in USDT.
                                    double balanceFiat = FormatUtils.multiplyScaled(balance.getBalance(), price);
                                    balance.setBalanceFiat(FormatUtils.multiplyScaled(balanceFiat, btcRate));
                                    // balanceCrypto divides the unscaled dollar value by the BTC
                                    // price, so it does not depend on the user's fiat rate.
                                    double balanceBTC = FormatUtils.divideScaled(balanceFiat, btcPrice);
                                    balance.setBalanceCrypto(balanceBTC);
                                    // Fiat balances show no price change; other coins take the
                                    // change recorded for their exchange symbol, and without
                                    // exchange info the increment is left as it was.
                                    if(FormatUtils.isFiatCurrency(currency)) {
                                        balance.setPriceIncrement(0.0);
                                    }
                                    else {
                                        ExchangeInfoItem exchangeItem = ExchangeInfoStore.getExchangeInfo(currency, "EXCHANGE");
                                        if(exchangeItem != null) {
                                            balance.setPriceIncrement(MarketStatsStore.getPriceChange(exchangeItem.getSymbol(), "EXCHANGE"));
                                        }
                                    }
                                    totalFiat += balanceFiat;
                                    totalBTC += balance.getBalanceCrypto();
                                }
                            }
                            // Written even when the loop was skipped, so totals carried by the
                            // repository's response are replaced.
                            response.setTotalValue(totalBTC);
                            response.setTotalFiatValue(totalFiat);
                            response.setWalletTotalCurrency("BTC");
                        }
                    }
                    if(callback != null) {
                        callback.onResult(response, error);
                    }
                }
            }));
        }
    }

    /**
     * Marks each positive balance of the response as virtual, with virtualBalance equal to the
     * current balance minus the balance stored for the same currency in settings. Example: balance
     * 3 and a stored entry BTC/1.2/... give virtual balance 1.8. The response's own items are
     * changed in place.
     */
    public void fetchVirtualBalance(boolean demoMode, VirtualBalanceCallback callback) {
        if(subscriptions != null) {
            Observable<Pair<VirtualBalanceResponse, GenericError>> result = VirtualBalanceRepository.getInstance(context).getBalancesObservable(demoMode);
            subscriptions.add(result.subscribeOn(subscribeScheduler).observeOn(observeScheduler).subscribe(new Subscriber<Pair<VirtualBalanceResponse, GenericError>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    GenericError error = new GenericError();
                    if(callback != null) {
                        callback.onResult(null, error);
                    }
                }

                @Override
                public void onNext(Pair<VirtualBalanceResponse, GenericError> result) {

                    VirtualBalanceResponse response = null;
                    GenericError error = null;
                    ArrayList<CurrencyBalanceItem> items = new ArrayList<>();
                    if(result == null) {
                        error = new GenericError();
                    }
                    else {
                        response = result.first;
                        error = result.second;
                        if(response != null) {
                            // The list belongs to the response, so the changes below reach the
                            // callback through response.
                            ArrayList<CurrencyBalanceItem> balances = response.getBalances();
                            // Saved balances are subtracted from the current ones
                            String balanceMap = AppSettings.getInstance(context).getVirtualBalances();
                            if(balances != null) {
                                for(CurrencyBalanceItem item : balances) {
                                    item.setCurrencyLong(CurrenciesRepository.getInstance(context).getCurrencyName(item.getCurrency()));
                                    // Zero and negative balances are not marked as virtual.
                                    if(item.getBalance() > 0) {
                                        double balance = item.getBalance();
                                        // Entries are '#'-separated currency/balance/... text as
                                        // saveVirtualBalances writes it; the first entry with a
                                        // matching currency wins, and a currency with no entry
                                        // keeps its full balance as virtual balance.
                                        if(balanceMap != null && !balanceMap.isEmpty()) {
                                            String[] split = balanceMap.split("#");
                                            for(String pair : split) {
                                                String[] map = pair.split("/");
                                                String currency = map[0];
                                                double storedBalance = Double.valueOf(map[1]);
                                                if(currency.equalsIgnoreCase(item.getCurrency())) {
                                                    balance = item.getBalance() - storedBalance;
                                                    break;
                                                }
                                            }
                                        }
                                        item.setVirtualBalance(balance);
                                        item.setType(CurrencyBalanceItem.BalanceItemType.BALANCE_VIRTUAL);
                                        items.add(item);
                                    }
                                }
                            }
                        }
                        else {
                            // A pair that carries no response is reported as an error even when
                            // its own error is null.
                            error = new GenericError();
                        }
                    }
                    if(callback != null) {
                        callback.onResult(response, error);
                    }
                }
            }));
        }
    }

    public void storeVirtualBalance(String currency, double balance) {
        VirtualBalanceRepository.getInstance(context).saveBalance(currency, balance);
    }

    /**
     * Wraps the repository call for one wallet type into an Observable that emits a single
     * response or null and then completes. Errors and null pairs also arrive as null, never as
     * onError. MARGIN and MARGIN_ISO differ only in the cross margin flag.
     */
    public Observable createBalanceObservable(final int accountId, final boolean demo, final String walletType) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                // Raw OnSubscribe types need the cast; the subscriber receives
                // GenericBalanceResponse values.
                Subscriber<GenericBalanceResponse> subscriber = (Subscriber)o;
                Observable result = null;
                // Each wallet type, compared without case, maps to its own repository call with
                // the selected account, demo flag and null credentials.
                if(walletType.equalsIgnoreCase("EXCHANGE")) {
                    result = OrdersRepository.getInstance(context).fetchOrders(accountId, demo, true, null);
                }
                else if(walletType.equalsIgnoreCase("MARGIN")) {
                    result = OrdersRepository.getInstance(context).getBalance(accountId, demo, true, true, null);
                }
                else if(walletType.equalsIgnoreCase("MARGIN_ISO")) {
                    result = OrdersRepository.getInstance(context).getBalance(accountId, demo, true, false, null);
                }
                else if(walletType.equalsIgnoreCase("FUTURES")) {
                    result = OrdersRepository.getInstance(context).fetchFuturesBalance(accountId, demo, true, null);
                }
                else if(walletType.equalsIgnoreCase("FUT_USDC")) {
                    result = OrdersRepository.getInstance(context).getBalanceFor(accountId, demo, true, null);
                }
                // For a wallet type not listed above nothing is subscribed, and the returned
                // Observable emits null and completes.
                if(result != null) {
                    // The inner fetch runs on the io scheduler and reports on the main thread,
                    // whatever schedulers this manager was built with; it is also added to
                    // subscriptions so dispose cancels it.
                    subscriptions.add(result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Pair<GenericBalanceResponse, GenericError>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(Pair<GenericBalanceResponse, GenericError> result) {
                            GenericBalanceResponse response = null;
                            if(result != null) {
                                // The pair's error is dropped; only the response, possibly null,
                                // reaches the subscriber.
                                response = result.first;
                            }
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        }
                    }));
                }
                else {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Builds one history point for a wallet. Null is emitted when the balance fetch fails, the
     * response has no balance list, no market summaries arrive or a matched price is not positive.
     * Otherwise the point carries a timestamp, the coins text, the amounts text, the reference
     * price as balanceAmount and a total in the wallet's total currency. If subscriptions is
     * already null, nothing is emitted.
     */
    public Observable buildWalletHistoryItem(final String walletType, final int accountId, final boolean demo) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                final Subscriber<WalletHistoryItem> subscriber = (Subscriber<WalletHistoryItem>)o;
                if(subscriptions != null) {
                    subscriptions.add(createBalanceObservable(accountId, demo, walletType).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<GenericBalanceResponse>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(final GenericBalanceResponse response) {
                            if(response != null) {
                                if (response.getBalances() != null) {
                                    final ArrayList<CurrencyBalanceItem> balances = response.getBalances();
                                    final WalletHistoryItem item = new WalletHistoryItem();
                                    item.setWalletType(walletType);
                                    item.setAccountId(accountId);
                                    // Same pattern as timeFormat; the day part is what
                                    // hasItemOfDay and buildDailyHistory compare.
                                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
                                    item.setTimestamp(sdf.format(new Date()));
                                    // Futures responses also keep wallet balance and unrealized
                                    // profit, which loadWalletHistoryItems later scales for
                                    // FUTURES points.
                                    if(response instanceof FuturesBalanceResponse) {
                                        item.setWalletBalance((((FuturesBalanceResponse) response).getTotalWalletBalance()));
                                        item.setUnrealizedProfit((((FuturesBalanceResponse) response).getTotalUnrealizedProfit()));
                                    }
                                    // A one-element array so the anonymous callback below can
                                    // rebuild the text; it first holds the coins text, then is
                                    // reset and reused for the amounts text.
                                    final String[] currencies = new String[]{""};
                                    // An empty balance list still yields a point, with no coins or
                                    // amounts text set.
                                    if (balances.isEmpty()) {
                                        subscriber.onNext(item);
                                        subscriber.onCompleted();
                                    } else {
                                        // The number text uses the decimal separator of
                                        // AppConstants.LocaleHolder.locale. The value is first set
                                        // to 10 decimals, then cut down to between 2 and 8
                                        // decimals. For example, 0.123456789 becomes 0.12345678
                                        // and 2 becomes 2.00.
                                        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                                        decimalFormat.setRoundingMode(RoundingMode.DOWN);
                                        decimalFormat.applyPattern("0.00######");
                                        for (CurrencyBalanceItem balance : balances) {
                                            String currency = balance.getCurrency();
                                            if(walletType.equalsIgnoreCase("FUTURES")) {
                                                currency = balance.getCurrency();
                                            }
                                            BigDecimal balanceBD = new BigDecimal(balance.getBalance());

                                            String amountText = decimalFormat.format(balanceBD.setScale(10, RoundingMode.HALF_DOWN));
                                            // Example: ETH with balance 1.5 gives ETH_1.50, and
                                            // entries are joined with '/', such as
                                            // ETH_1.50/BTC_0.02.
                                            String data = currency + "_" + amountText;
                                            if (currencies[0].isEmpty()) {
                                                currencies[0] = data;
                                            }
                                            else {
                                                currencies[0] = currencies[0] + "/" + data;
                                            }
                                        }
                                        item.setCurrencyNames(currencies[0]);

                                        // Market summaries for this wallet type are needed before
                                        // any rate can be computed; the point is emitted inside
                                        // this callback, so the Observable completes only after
                                        // they arrive.
                                        getService().fetchOpenOrdersInternal(walletType, false, true, false, new MarketItemsCallback() {
                                            @Override
                                            public void onResult(ArrayList<MarketSummaryItem> items, GenericError error) {
                                                if (items != null && !items.isEmpty() && error == null) {
                                                    double btcUsdPrice = 0;

                                                    // Reference pair: the total currency against USDT
                                                    // when it is BTC, otherwise against BTC. Its last
                                                    // price becomes balanceAmount, the multiplier
                                                    // loadWalletHistory applies to BTC wallets.
                                                    String base = response.getWalletTotalCurrency();
                                                    String tertiary = base.equalsIgnoreCase("BTC") ? "USDT" : "BTC";
                                                    // When the total has an instrument id,
                                                    // findMarketPair matches by that id first.
                                                    String instrument = response.getTotalInstrumentId();

                                                    Pair<MarketSummaryItem, Boolean> pair = findMarketPair(items, base, tertiary, instrument);
                                                    if (pair.first != null) {
                                                        btcUsdPrice = pair.first.getLast();
                                                    }

                                                    item.setBalanceAmount(btcUsdPrice);
                                                    // Reset so the holder now collects the amounts text,
                                                    // in the same coin order as the coins text.
                                                    currencies[0] = "";
                                                    double totalUsdt = 0.00;
                                                    for (CurrencyBalanceItem balance : balances) {
                                                        String coin = balance.getCurrency();
                                                        if(walletType.equalsIgnoreCase("FUTURES")) {
                                                            coin = balance.getCurrency();
                                                        }
                                                        double btcAmount = 0.00;

                                                        // A coin equal to the total currency with no trading
                                                        // market counts at face value and is written with
                                                        // rate 1.00.
                                                        if(coin.equalsIgnoreCase(response.getWalletTotalCurrency()) && ( balance.getTradingMarket() == null || balance.getTradingMarket().isEmpty() )) {
                                                            totalUsdt += balance.getBalance();
                                                            btcAmount = 1.0;
                                                        }
                                                        else {

                                                            // Each coin's pair is the total currency against
                                                            // that coin, or the entry with its instrument id;
                                                            // pair.second tells whether the pair is quoted the
                                                            // other way round.
                                                            String instrumentId = balance.getInstrumentId();
                                                            pair = findMarketPair(items, base, balance.getCurrency(), instrumentId);
                                                            boolean inverted = pair.second;
                                                            double usdValue = 0.00;
                                                            if (pair.first != null) {
                                                                MarketSummaryItem model = pair.first;
                                                                // A pair found by a fallback search marks the
                                                                // balance, so the second conversion through its
                                                                // trading market runs below.
                                                                if (model.isWithNotMainTradingMarket()) {
                                                                    balance.setWithNotMainTradingMarket(true);
                                                                    balance.setTradingMarket(model.getTradingMarket());
                                                                }

                                                                double lastPrice = pair.first.getLast();
                                                                if (lastPrice > 0) {
                                                                    // Rate choice: futures use 1/last; instrument-based
                                                                    // coins use last divided by the reference price, or
                                                                    // 1 when that price is 0; inverted pairs use 1/last;
                                                                    // others use last. Example: an inverted pair with
                                                                    // last 20000 gives rate 0.00005.
                                                                    if(balance.isFutures()) {
                                                                        btcAmount = 1 / lastPrice;
                                                                    }
                                                                    else if (instrumentId != null && !instrumentId.isEmpty()) {
                                                                        if (btcUsdPrice > 0) {
                                                                            btcAmount = lastPrice / btcUsdPrice;
                                                                        } else {
                                                                            btcAmount = 1.0;
                                                                        }
                                                                    } else if (inverted) {
                                                                        btcAmount = 1 / lastPrice;
                                                                    } else {
                                                                        btcAmount = lastPrice;
                                                                    }
                                                                    // Value in the total currency: plain coins multiply
                                                                    // the balance by the rate, while futures and inverse
                                                                    // coins divide the balance by the reference price
                                                                    // and stay 0 when that price is 0. Example: balance
                                                                    // 4 at rate 0.05 gives 0.2.
                                                                    if(balance.isFutures()) {
                                                                        if (btcUsdPrice > 0) {
                                                                            usdValue = balance.getBalance() / btcUsdPrice;
                                                                        }
                                                                    }
                                                                    else if(!balance.isInverse()) {
                                                                        usdValue = balance.getBalance() * btcAmount;
                                                                    }
                                                                    else {
                                                                        if (btcUsdPrice > 0) {
                                                                            usdValue = balance.getBalance() / btcUsdPrice;
                                                                        }
                                                                    }
                                                                    // Markets quoted in another trading market convert once more through it
                                                                    if(balance.isWithNotMainTradingMarket()) {
                                                                        Pair<MarketSummaryItem, Boolean> pairTrading = findMarketPair(items, base, balance.getTradingMarket(), balance.getInstrumentId());
                                                                        MarketSummaryItem model2 = pairTrading.first;

                                                                        // Example, not inverted: balance 10, last 0.002 and
                                                                        // trading-market last 0.05 give rate 0.0001 and
                                                                        // value 0.001. Without a trading-market pair both
                                                                        // are set to 0.
                                                                        if(model2 != null) {
                                                                            if (!pairTrading.second) {
                                                                                usdValue = balance.getBalance() * lastPrice * model2.getLast();
                                                                                btcAmount = lastPrice * model2.getLast();
                                                                            } else {
                                                                                usdValue = balance.getBalance() * lastPrice / model2.getLast();
                                                                                btcAmount = lastPrice / model2.getLast();
                                                                            }
                                                                        }
                                                                        else {
                                                                            btcAmount = 0.00;
                                                                            usdValue = 0.00;
                                                                        }
                                                                    }
                                                                } else {
                                                                    // A matched pair with a last price of 0 or less
                                                                    // abandons the whole point: null is emitted instead
                                                                    // of a partial total.
                                                                    subscriber.onNext(null);
                                                                    subscriber.onCompleted();
                                                                    return;
                                                                }
                                                            } else {
                                                                // No pair found: rate 0 and no value added, but the
                                                                // coin still gets an entry in the amounts text so
                                                                // both lists keep the same length.
                                                                btcAmount = 0.00;
                                                            }
                                                            totalUsdt += usdValue;
                                                        }

                                                        // Same rounding and pattern as the coins text.
                                                        BigDecimal balanceBD = new BigDecimal(btcAmount);
                                                        String amountText = decimalFormat.format(balanceBD.setScale(10, RoundingMode.HALF_DOWN));
                                                        String dataAmount = coin + "_" + amountText;

                                                        if (currencies[0].isEmpty()) {
                                                            currencies[0] = dataAmount;
                                                        }
                                                        else {
                                                            currencies[0] = currencies[0] + "/" + dataAmount;
                                                        }
                                                    }
                                                    item.setCurrencyAmounts(currencies[0]);
                                                    double usdValue = 0.00;
                                                    // EXCHANGE uses the summed values; both margin types
                                                    // use the response's own total and fall back to the
                                                    // sum only when that total is 0; both futures types
                                                    // end with the sum. Each branch needs the matching
                                                    // response class, otherwise the total stays 0, as it
                                                    // does for any other wallet type.
                                                    if (walletType.equalsIgnoreCase("EXCHANGE")) {
                                                        usdValue = totalUsdt;
                                                    } else if (walletType.equalsIgnoreCase("MARGIN")) {
                                                        if (response instanceof MarginBalanceResponse) {
                                                            usdValue = ((MarginBalanceResponse) response).getTotalValue();
                                                            if (usdValue == 0 && totalUsdt > 0) {
                                                                usdValue = totalUsdt;
                                                            }
                                                        }
                                                    } else if (walletType.equalsIgnoreCase("MARGIN_ISO")) {
                                                        if (response instanceof MarginBalanceResponse) {
                                                            usdValue = ((MarginBalanceResponse) response).getTotalValue();
                                                            if (usdValue == 0 && totalUsdt > 0) {
                                                                usdValue = totalUsdt;
                                                            }
                                                        }
                                                    } else if (walletType.equalsIgnoreCase("FUTURES")) {
                                                        if (response instanceof FuturesBalanceResponse) {
                                                            usdValue = ((FuturesBalanceResponse) response).getTotalMarginBalance();
                                                            usdValue = totalUsdt;
                                                        }
                                                    } else if (walletType.equalsIgnoreCase("FUT_USDC")) {
                                                        if (response instanceof FuturesBalanceResponse) {
                                                            usdValue = ((FuturesBalanceResponse) response).getTotalMarginBalance();
                                                            usdValue = totalUsdt;
                                                        }
                                                    }
                                                    // totalBalance is in the wallet's total currency;
                                                    // the load methods later multiply it by multRate for
                                                    // fiat.
                                                    item.setTotalBalance(usdValue);
                                                    subscriber.onNext(item);
                                                    subscriber.onCompleted();
                                                } else {
                                                    // No summaries or an error give null, which
                                                    // fetchWalletHistoryItem reports as a GenericError.
                                                    subscriber.onNext(null);
                                                    subscriber.onCompleted();
                                                }
                                            }
                                        });
                                    }
                                }
                                else {
                                    // A response without a balance list gives null, the same as a
                                    // failed fetch.
                                    subscriber.onNext(null);
                                    subscriber.onCompleted();
                                }
                            }
                            else {
                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            }
                        }
                    }));
                }
            }
        });
    }

    /**
     * Builds a live point first, then merges it with the stored points and values every point like
     * loadWalletHistory, except that the rate is CurrenciesRepository's fiat rate and FUTURES
     * points also scale wallet balance and unrealized profit. The callback receives the live
     * fetch's error, so a list can arrive together with an error.
     */
    public void loadWalletHistoryItems(final String walletType, final ItemListResultCallback callback) {
        int accountId = AppSettings.getInstance(context).getAccountIndex();
        fetchWalletHistoryItem(walletType, accountId, new WalletHistoryCallback() {
            @Override
            public void onResult(WalletHistoryItem liveItem, GenericError error) {
                // This database read runs inside the callback, which fetchWalletHistoryItem
                // delivers on the Android main thread.
                ArrayList<WalletHistoryItem> items = WalletHistoryDatabase.getInstance().getHistoryItems(accountId, walletType);
                if(liveItem != null) {
                    // excludeToday drops today's stored or placeholder slot so the live point is
                    // the only one for today. Padding stops at the last stored day, so days
                    // between it and the live point are not filled.
                    items = buildDailyHistory(items, true);
                    items.add(liveItem);
                }
                else {
                    items = buildDailyHistory(items, false);
                }
                // loadWalletHistory uses the rate of the default currency instead of this fiat
                // rate.
                double btcRate = CurrenciesRepository.getInstance(context).getFiatRate();
                for(WalletHistoryItem hist : items) {
                    double multRate = 1.00;
                    String marketType = AppSettings.getInstance(context).getWalletName(hist.getWalletType());
                    String baseCurrency = getBaseCurrency();
                    if(marketType.equalsIgnoreCase("BTC")) {
                        multRate = btcRate * hist.getBalanceAmount();
                    }
                    else if(FormatUtils.isFiatCurrency(marketType)) {
                        multRate = btcRate;
                    }
                    hist.setBaseCurrency(baseCurrency);
                    hist.setCurrency(marketType);
                    hist.setTotalFiat(hist.getTotalBalance() * multRate);
                    // Parsing matches loadWalletHistory: currency_balance entries paired by
                    // position with currency_rate entries, with a dashed name carrying a trading
                    // market.
                    String coinsText = hist.getCurrencyNames();
                    String amountsText = hist.getCurrencyAmounts();
                    if(coinsText != null) {
                        try {
                            String[] coins = coinsText.split("/");
                            String[] amounts = amountsText.split("/");
                            if(coins.length == amounts.length) {
                                for(int k=0; k<coins.length; k++) {
                                    String coin = coins[k];
                                    String amount = amounts[k];
                                    String[] coinSplit = coin.split("_");
                                    String[] amountSplit = amount.split("_");
                                    if(coinSplit.length > 0 && amountSplit.length > 0) {
                                        CurrencyBalanceItem item = new CurrencyBalanceItem();
                                        String currencyName = coinSplit[0];
                                        String tradingMarket = "";
                                        boolean inContrarian = false;
                                        if(currencyName.contains("-")) {
                                            String[] mainSplit = currencyName.split("-");
                                            if(mainSplit.length >= 2) {
                                                currencyName = mainSplit[0];
                                                tradingMarket = mainSplit[1];
                                            }
                                            if(mainSplit.length >= 3) {
                                                inContrarian = true;
                                            }
                                            item.setWithTradingMarket(true);
                                        }
                                        item.setCurrency(currencyName);
                                        item.setTradingMarket(tradingMarket);
                                        item.setInverse(inContrarian);
                                        item.setCurrencyLong(CurrenciesRepository.getInstance(context).getCurrencyName(currencyName));
                                        double availableBalance = 0;
                                        if(coinSplit.length > 1) {
                                            availableBalance = Double.valueOf(coinSplit[1]);
                                        }
                                        item.setAvailable(availableBalance);
                                        item.setBalance(availableBalance);

                                        double priceFiat = 0.00;
                                        double balanceFiat = 0.00;
                                        double balanceCrypto = 0.00;
                                        if(amountSplit.length > 1) {
                                            priceFiat = Double.valueOf(amountSplit[1]) * multRate;
                                            if(inContrarian) {
                                                if(tradingMarket != null && FormatUtils.isFiatCurrency(tradingMarket)) {
                                                    balanceFiat = availableBalance;
                                                    balanceCrypto = availableBalance / priceFiat;
                                                }
                                                else {
                                                    balanceFiat = availableBalance * priceFiat;
                                                    balanceCrypto = availableBalance * Double.valueOf(amountSplit[1]);
                                                }
                                            }
                                            else {
                                                balanceFiat = availableBalance * priceFiat;
                                                balanceCrypto = availableBalance * Double.valueOf(amountSplit[1]);
                                            }

                                        }
                                        item.setPriceFiat(priceFiat);
                                        item.setBalanceFiat(balanceFiat);
                                        item.setBalanceCrypto(balanceCrypto);
                                        hist.getBalanceItems().add(item);
                                    }
                                }
                            }
                        }
                        catch(Exception e) {
                            // A malformed entry stops the parsing of this item
                        }
                    }
                    if(hist.getTotalBalance() == 0) {
                        double totalBalance = 0.00;
                        for(CurrencyBalanceItem item : hist.getBalanceItems()) {
                            totalBalance += item.getBalanceCrypto();
                        }
                        hist.setTotalBalance(totalBalance);
                        hist.setTotalFiat(totalBalance * multRate);
                    }
                    // Example: wallet balance 100 with multRate 0.9 becomes 90; unrealized profit
                    // is scaled the same way.
                    if(hist.getWalletType().equalsIgnoreCase("FUTURES")) {
                        hist.setWalletBalance(hist.getWalletBalance() * multRate);
                        hist.setUnrealizedProfit(hist.getUnrealizedProfit() * multRate);
                    }
                }
                if(callback != null) {
                    callback.onResult(items, error);
                }
            }
        });
    }

    /**
     * Runs buildWalletHistoryItem for the given account in live mode, on the io scheduler with
     * delivery on the main thread, and turns a null point into a new GenericError.
     */
    public void fetchWalletHistoryItem(final String walletType, int accountId, final WalletHistoryCallback callback) {
        if(subscriptions != null) {
            subscriptions.add(buildWalletHistoryItem(walletType, accountId, false).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<WalletHistoryItem>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    if(callback != null) {
                        callback.onResult(null, new GenericError());
                    }
                }

                @Override
                public void onNext(WalletHistoryItem item) {
                    if(callback != null) {
                        GenericError error = null;
                        if(item == null) {
                            error = new GenericError();
                        }
                        callback.onResult(item, error);
                    }
                }
            }));
        }
    }

    /**
     * Deletes the selected account's points, using the market name as the wallet type.
     */
    public void clearHistory(String market) {
        int accountId = AppSettings.getInstance(context).getAccountIndex();
        WalletHistoryDatabase.getInstance().deleteHistory(accountId, market);
    }

    /**
     * Returns 1 if currency's market list contains baseCurrency as a market currency, -1 if
     * baseCurrency's list contains currency, and 0 otherwise, including for null or empty names.
     * When both hold, the first check wins.
     */
    public int resolveMarketDirection(String currency, String baseCurrency, String market) {
        if(currency != null && !currency.isEmpty() && baseCurrency != null && !baseCurrency.isEmpty()) {
            ArrayList<MarketItem> items = OrdersRepository.getInstance(context).getMarketItems(currency, market);
            if(items != null) {
                for (MarketItem item : items) {
                    if (baseCurrency.equalsIgnoreCase(item.getMarketCurrency())) {
                        return 1;
                    }
                }
            }
            items = OrdersRepository.getInstance(context).getMarketItems(baseCurrency, market);
            if(items != null) {
                for (MarketItem item : items) {
                    if (currency.equalsIgnoreCase(item.getMarketCurrency())) {
                        return -1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * A running sync is left alone, and a new one is scheduled only when none is already
     * scheduled, so repeated calls do not stack.
     */
    public void ensureSyncScheduled() {
        if(WalletSyncManager.getInstance(context).isRunning()) {
            return;
        }
        // Enable only if is idle.
        if(!WalletSyncManager.getInstance(context).isScheduled()) {
            WalletSyncManager.getInstance(context).schedule();
        }
    }

    /**
     * Writes empty virtual-balance text and a fresh update time through saveVirtualBalances, sets
     * the time again, then clears the repository balances; sumStoredBalances returns 0 afterwards.
     */
    public void resetSync() {
        saveVirtualBalances(null);
        long lastUpdate = System.currentTimeMillis() / 1000;
        AppSettings.getInstance(context).setLastUpdateTime(lastUpdate);
        VirtualBalanceRepository.getInstance(context).clearBalances();
    }

    public void saveApiKeyAlias(String alias) {
        AppSettings.getInstance(context).setApiKeyAlias(alias);
    }

    /**
     * The point is handed to WalletSyncManager instead of being saved to the database here.
     */
    public void storeWalletHistoryItem(WalletHistoryItem item) {
        WalletSyncManager.getInstance(context).enqueue(item);
    }

    /**
     * Encodes items as currency/balance/balanceCrypto joined by '#', such as
     * BTC/0.5/0.5#ETH/2.0/0.1, using the default text of double values; null or empty input stores
     * an empty string. fetchVirtualBalance reads the second field and sumStoredBalances the third.
     * Each call also resets the update time.
     */
    public void saveVirtualBalances(ArrayList<CurrencyBalanceItem> items) {
        int index = 0;
        String data = "";
        if(items != null) {
            for (CurrencyBalanceItem currencyBalanceItem : items) {
                if (index > 0) {
                    data += "#";
                }
                data += currencyBalanceItem.getCurrency() + "/" + currencyBalanceItem.getBalance() + "/" + currencyBalanceItem.getBalanceCrypto();
                index++;
            }
        }
        AppSettings.getInstance(context).setVirtualBalances(data);
        long lastUpdate = System.currentTimeMillis() / 1000;
        AppSettings.getInstance(context).setLastUpdateTime(lastUpdate);
    }

    /**
     * Clearing unsubscribes all pending work, so its callbacks are not called; with the holder set
     * to null, the methods that check it do nothing from then on.
     */
    public void dispose() {
        if(subscriptions != null) {
            subscriptions.clear();
            subscriptions = null;
        }
        if(mainHandler != null) {
            mainHandler = null;
        }
    }

    /** Whether the wallet's latest stored point is of this day (a wallet keeps one point a day). */
    private boolean hasItemOfDay(int accountId, String market, String day) {
        // Compared by day string only; a latest point whose timestamp cannot be converted counts
        // as absent.
        WalletHistoryItem itemCheck = WalletHistoryDatabase.getInstance().getLatestItem(accountId, market);
        if (itemCheck != null) {
            String itemDate = DateUtils.convertDate(itemCheck.getTimestamp(), timeFormat, dateFormat);
            return itemDate != null && itemDate.equalsIgnoreCase(day);
        }
        return false;
    }

    /**
     * Checks accounts 1 to 100 and every account type. Each enabled market with an enabled key
     * status and no point for today gets a build, chained with concatWith so wallets are fetched
     * one after another. pending holds one entry per queued build; each emission removes one, and
     * the callback fires when none remain, or at once when nothing was queued. The demo flag
     * selects settings, but the builds run with demo false.
     */
    public void updateAllWalletHistory(boolean demo, final ActionCallback callback) {
        final ArrayList<Integer> pending = new ArrayList<>();
        AnalyticsLogger.logSimpleEvent(context, "update_wallet_history");
        Observable observable = null;
        String todayDate = DateUtils.formatDate(new Date(), dateFormat);
        for(int accountId=1; accountId<=100; accountId++) {
            ArrayList<APIKeyStatus> statuses = AppSettings.getInstance(context).getApiKeyStatuses(accountId, demo);
            for(String market : AccountSections.accountTypes) {
                boolean enabled = AppSettings.getInstance(context).isMarketEnabled(accountId, market, demo);
                if(enabled) {
                    boolean hasKeys = false;
                    // The first status whose market name matches decides; a market with no
                    // matching status counts as having no keys.
                    for(APIKeyStatus status : statuses) {
                        if(status.getMarketName().equalsIgnoreCase(market)) {
                            hasKeys = status.isEnabled();
                            break;
                        }
                    }
                    if (hasKeys) {
                        // Wallets that already have today's point are skipped, keeping one point a
                        // day and avoiding a fetch for them.
                        if (hasItemOfDay(accountId, market, todayDate)) {
                            continue; // The day item is already present
                        }
                        Observable result = buildWalletHistoryItem(market, accountId, false);
                        // delay with no scheduler given runs each emission through RxJava's
                        // computation scheduler; concatWith still keeps the builds in order.
                        result = result.delay(0, TimeUnit.MILLISECONDS);
                        if (observable == null) {
                            observable = result;
                        } else {
                            observable = observable.concatWith(result);
                        }
                        // The value is only a counter marker; the list size is the number of
                        // builds still awaited.
                        pending.add(0);
                    }
                }
            }
        }
        if(observable != null) {
            if(subscriptions != null) {
                // A raw Observer because the chain is untyped; each emission is a
                // WalletHistoryItem or null, and saves happen on observeScheduler.
                subscriptions.add(observable.subscribeOn(subscribeScheduler).observeOn(observeScheduler).subscribe(new Observer() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error ends the concatenated chain; one entry is removed, and the
                        // callback fires only if none remain.
                        if(pending.size() > 0) {
                            pending.remove(0);
                        }
                        if(pending.isEmpty()) {
                            if(callback != null) {
                                callback.onDone();
                            }
                        }
                    }

                    @Override
                    public void onNext(Object wrapper) {
                        WalletHistoryItem item = (WalletHistoryItem) wrapper;
                        if (pending.size() > 0) {
                            pending.remove(0);
                        }
                        // A run beside this one (the sync started with the tracking, a screen's load) may have stored
                        // today's point since this build was queued: a wallet keeps one point a day.
                        if (item != null && !hasItemOfDay(item.getAccountId(), item.getWalletType(), todayDate)) {
                            // Saving also tells the online store that history changed when online
                            // sync is on.
                            WalletHistoryDatabase.getInstance().saveItem(item);
                            if (AppSettings.getInstance(context).isOnlineSyncEnabled()) {
                                WalletHistoryStore.getInstance(context).notifyHistoryChanged();
                            }
                        }
                        if (pending.isEmpty()) {
                            if (callback != null) {
                                callback.onDone();
                            }
                        }
                    }
                }));
            }
        }
        else {
            // Nothing was queued, so the callback fires immediately.
            if(callback != null) {
                callback.onDone();
            }
        }
    }

    public void enableMarketForAccount(String market) {
        enableMarket(market, AppSettings.getInstance(context).getAccountIndex());
    }

    /**
     * Stores true as the market flag for this account in the current demo mode. WalletSyncManager
     * is started when it is idle.
     */
    public void enableMarket(String market, int accountId) {
        boolean demo = AppSettings.getInstance(context).isDemoMode();
        AppSettings.getInstance(context).setMarketEnabled(accountId, market, true, demo);
        if(WalletSyncManager.getInstance(context).isIdle()) {
            WalletSyncManager.getInstance(context).start();
        }
    }

    /**
     * Enables every account type that has any key status, whether or not that status is enabled;
     * enableAccountMarkets instead requires isEnabled and skips two types.
     */
    public void enableAllForAccount(int accountId) {
        for(String market : AccountSections.accountTypes) {
            APIKeyStatus keyStatus = AppSettings.getInstance(context).getApiKeyStatus(accountId, market);
            if(keyStatus != null) {
                enableMarket(market, accountId);
            }
        }
    }

    public void disableMarketForAccount(String market) {
        disableMarket(market, AppSettings.getInstance(context).getAccountIndex());
    }

    /**
     * Stores false as the market flag for this account in the current demo mode, then makes sure a
     * sync is scheduled.
     */
    public void disableMarket(String market, int accountId) {
        boolean demo = AppSettings.getInstance(context).isDemoMode();
        AppSettings.getInstance(context).setMarketEnabled(accountId, market, false, demo);
        ensureSyncScheduled();
    }

    /**
     * Same account range, 1 to 100, as updateAllWalletHistory.
     */
    public void enableAllAccounts() {
        for(int accountId=1; accountId<=100; accountId++) {
            enableAccountMarkets(accountId);
        }
    }

    /**
     * MARGIN_ISO and FUT_COIN_M are never changed here. Other markets are passed to enableMarket
     * only when their key status is enabled.
     */
    public void enableAccountMarkets(int accountId) {
        for(String market : AccountSections.accountTypes) {
            if(market.equalsIgnoreCase("MARGIN_ISO") || market.equalsIgnoreCase("FUT_COIN_M")) {
                continue;
            }
            APIKeyStatus keyStatus = AppSettings.getInstance(context).getApiKeyStatus(accountId, market);
            if (keyStatus != null) {
                if(keyStatus.isEnabled()) {
                    enableMarket(market, accountId);
                }
            }
        }
    }

    /**
     * Passes the settings value through normalizeCurrency; getDefaultCurrency returns it without
     * normalizing.
     */
    public String getBaseCurrency() {
        String currency = AppSettings.getInstance(context).getBaseCurrency();
        return AppSettings.getInstance(context).normalizeCurrency(currency);
    }

    /**
     * Converts each value by the ticker's last price and the default currency's rate. Example: 0.5
     * with last 30000 and rate 0.9 gives 13500. A failed ticker leaves the price at 0, so every
     * value becomes 0; a null list gives an empty list.
     */
    public void convertTickerValues(final ArrayList<Double> items, final ListCallback callback) {
        // USDT against BTC in the MARGIN market; its last price is used as btcPrice.
        fetchTicker("USDT", "BTC", "MARGIN", new TickerCallback() {
            @Override
            public void onResult(TickerResponse response, GenericError error) {
                ArrayList<Double> converted = new ArrayList<>();
                double btcPrice = 0.00;
                if(response != null) {
                    btcPrice = response.getLast();
                }
                String currency = getDefaultCurrency();
                double btcRate = CurrenciesRepository.getInstance(context).getRate(currency);
                if(items != null) {
                    for(double item : items) {
                        double result = item * btcPrice * btcRate;
                        converted.add(result);
                    }
                }
                if(callback != null) {
                    callback.onItems(converted);
                }
            }
        });
    }

    /**
     * findMarketPair with an empty instrument id, so matching goes by symbol or by currency names.
     */
    public Pair findMarketSummary(ArrayList<MarketSummaryItem> items, String market, String baseCurrency) {
        return findMarketPair(items, market, baseCurrency, "");
    }

    /**
     * Finds the summary that prices market against baseCurrency and reports whether it is quoted
     * the other way round. Searches run in order: an instrument id match, always flagged inverted;
     * else the symbol built from the first item's trading mode, the last match winning; else a
     * name match in either direction; for BTC, a USDT pair of baseCurrency; finally, when market
     * itself is in CoinLists, an item with baseCurrency as currency or trading market. The last
     * two flag the found item as off the main trading market, on the shared item.
     */
    public Pair findMarketPair(ArrayList<MarketSummaryItem> items, String market, String baseCurrency, String instrumentId) {
        MarketSummaryItem marketFound = null;
        boolean inversed = false;
        if (items != null) {
            if(!items.isEmpty()) {
                String pivotSymbol = "";
                // The symbol is built from the first item's trading mode only; if that item has no
                // info, pivotSymbol stays empty and only the name search runs.
                ExchangeInfoItem infoItem = items.get(0).getInfoItem();
                if(infoItem != null) {
                    String tradingMode = infoItem.getTradingMode();
                    pivotSymbol = OrdersRepository.getDefaultInstance().buildMarketSymbol(market, baseCurrency, tradingMode);
                }
                // With an instrument id only the id is compared; without a match, the BTC and
                // CoinLists searches below still run.
                if(instrumentId != null && !instrumentId.isEmpty()) {
                    for (MarketSummaryItem item : items) {
                        if (item.getInstrumentId().equalsIgnoreCase(instrumentId)) {
                            inversed = true;
                            marketFound = item;
                            break;
                        }
                    }
                }
                else {
                    // This loop has no break, so when several items share the symbol, the last one
                    // is returned.
                    if(FormatUtils.isNotEmpty(pivotSymbol)) {
                        for (MarketSummaryItem item : items) {
                            if (item.getSymbol().equalsIgnoreCase(pivotSymbol)) {
                                inversed = false;
                                marketFound = item;
                            }
                        }
                    }
                    if (marketFound == null) {
                        for (MarketSummaryItem item : items) {
                            // Example: market BTC and baseCurrency ETH: an item with trading
                            // market BTC and currency ETH is direct; one with trading market ETH
                            // and currency BTC is inverted.
                            if (market.equalsIgnoreCase(item.getTradingMarket()) && baseCurrency.equalsIgnoreCase(item.getCurrency())) {
                                inversed = false;
                            } else if (baseCurrency.equalsIgnoreCase(item.getTradingMarket()) && market.equalsIgnoreCase(item.getCurrency())) {
                                inversed = true;
                            } else {
                                continue;
                            }
                            marketFound = item;
                            break;
                        }
                    }
                }
            }
        }
        // Bridge through USDT: an item of baseCurrency quoted in USDT is direct; a USDT item
        // quoted in baseCurrency is inverted and also marked fiat-inverted. Callers then convert
        // once more through the item's trading market.
        if(marketFound == null && market.equalsIgnoreCase("BTC")) {
            for(MarketSummaryItem item : items) {
                if("USDT".equalsIgnoreCase(item.getTradingMarket()) && baseCurrency.equalsIgnoreCase(item.getCurrency())) {
                    inversed = false;
                }
                else if("USDT".equalsIgnoreCase(item.getCurrency()) && baseCurrency.equalsIgnoreCase(item.getTradingMarket())) {
                    inversed = true;
                    item.setFiatMarketInverted(true);
                }
                else {
                    continue;
                }
                item.setWithNotMainTradingMarket(true);
                marketFound = item;
                break;
            }
        }
        // Reached only when every earlier search failed; it can succeed only if market itself
        // appears in CoinLists.
        if(marketFound == null) {
            for (String currency : CoinLists.coinList) {
                boolean foundCurrency = false;
                for (MarketSummaryItem item : items) {
                    if (market.equalsIgnoreCase(currency) && baseCurrency.equalsIgnoreCase(item.getCurrency())) {
                        inversed = false;
                    } else if (baseCurrency.equalsIgnoreCase(item.getTradingMarket()) && market.equalsIgnoreCase(currency)) {
                        inversed = true;
                    } else {
                        continue;
                    }
                    marketFound = item;
                    foundCurrency = true;
                    break;
                }
                if (foundCurrency) {
                    break;
                }
            }
            if(marketFound != null) {
                marketFound.setWithNotMainTradingMarket(true);
            }
        }
        // Raw Pair of the item, or null, and the inverted flag; callers read first as
        // MarketSummaryItem and second as Boolean. When nothing is found the flag is false.
        return new Pair(marketFound, inversed);
    }

    public String getDefaultCurrency() {
        return AppSettings.getInstance(context).getBaseCurrency();
    }

    public double getVirtualBalance(String currency) {
        return VirtualBalanceRepository.getInstance(context).getBalance(currency);
    }

    /**
     * Package access for the converters, which request market summaries through it.
     */
    OrdersInteractor getService() {
        return balanceService;
    }
}
