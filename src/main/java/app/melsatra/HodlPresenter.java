/*
 * Manages held coin positions, each with a quantity and buy price, for the current account. It
 * adds, creates, updates, removes and reads them through HodlRepository, and after each write
 * passes HodlSyncManager the current account index. Reads fill each item's coin name from
 * CurrenciesRepository. calculateValues matches each item to a market with BalanceHistoryManager
 * and computes its current price, value and profit. It searches the list that OrdersInteractor
 * fetches for the account. restoreBackup swaps an account's stored items for the ones
 * HodlSyncManager returns for a backup.
 */
package app.melsatra;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;

import app.orders.BalanceHistoryManager;
import app.orders.OrdersInteractor;
import app.response.MarketItemsCallback;
import app.util.AnalyticsLogger;

import com.zalvelio.forbittrex.modules.backup.domain.model.HodlBackupItem;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.markets.domain.model.HodlItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import base.SchedulerBase;

import app.listeners.ItemsCallback;
import app.listeners.RestoreCallback;
import app.listeners.ValuesCallback;

import app.storage.HodlRepository;

import settings.AppSettings;

import app.sync.HodlSyncManager;

import java.util.ArrayList;
import java.util.Date;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class HodlPresenter extends SchedulerBase{
    private Handler handler;
    private Context context;
    private CompositeSubscription subscriptions;
    private BalanceHistoryManager calculator;
    private OrdersInteractor tradeCalculator;

    private int pendingRequests = 0;

    /**
     * The two scheduler arguments go only to the base class. Both calculators are instead given
     * the Android main-thread scheduler and the io scheduler, plus the context passed here.
     */
    public HodlPresenter(Scheduler observeScheduler, Scheduler subscribeScheduler, Context context) {
        super(observeScheduler, subscribeScheduler);
        subscriptions = new CompositeSubscription();
        handler = new Handler(Looper.getMainLooper());
        calculator = new BalanceHistoryManager(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        tradeCalculator = new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        this.context = context;
    }

    /**
     * An item without exchange info is dropped silently: nothing is stored, synced or logged.
     */
    public void addItem(HodlItem item){
        ExchangeInfoItem item2 = item.getExchangeInfo();
        if(item2 != null){
            HodlRepository.getInstance(context).insertItem(item);
            int accountId = AppSettings.getInstance(context).getAccountIndex();
            HodlSyncManager.getInstance(context).notifyChanged(accountId, item2.getTradingMode());

            Bundle params = new Bundle();
            params.putString("currency", item2.getCurrencyName());
            AnalyticsLogger.logEventInternal(context, "add_hodl_item", params);
        }
    }

    /**
     * The HodlItem constructor takes createdAt before exchange, the reverse of this method's
     * parameter order. Saving and the sync notice both use tradingMode, and the analytics event
     * carries the symbol.
     */
    public void createItem(String symbol, String market, double quantity, double buyPrice,
                           String exchange, Date createdAt, String tradingMode){
        HodlItem item = new HodlItem(symbol, market, quantity, buyPrice, createdAt, exchange, tradingMode);
        HodlRepository.getInstance(context).saveItem(item, tradingMode);
        int accountId = AppSettings.getInstance(context).getAccountIndex();
        HodlSyncManager.getInstance(context).notifyChanged(accountId, tradingMode);

        Bundle params = new Bundle();
        params.putString("currency", symbol);
        AnalyticsLogger.logEventInternal(context, "add_hodl_item", params);
    }

    /**
     * The sync notice here carries the item's key as its second argument rather than a trading
     * mode, and no analytics event is logged.
     */
    public void updateItem(HodlItem item){
        HodlRepository.getInstance(context).updateItem(item);
        int accountId = AppSettings.getInstance(context).getAccountIndex();
        HodlSyncManager.getInstance(context).notifyChanged(accountId, item.getItemKey());
    }

    /**
     * A second call finds subscriptions already null and does nothing. After the first call the
     * subscription set is gone for good.
     */
    public void dispose(){
        if(subscriptions != null){
            subscriptions.clear();
            subscriptions = null;
        }
        if(handler != null)
            handler = null;
    }

    /**
     * Deletes, then sends the sync notice with the item's key, the same pairing updateItem uses.
     */
    public void removeItem(HodlItem item){
        HodlRepository.getInstance(context).deleteItem(item);
        int accountId = AppSettings.getInstance(context).getAccountIndex();
        HodlSyncManager.getInstance(context).notifyChanged(accountId, item.getItemKey());
    }

    /**
     * Returns null when no stored item has this id. The name is looked up by quote currency only;
     * a null or empty lookup leaves the item's existing name in place.
     */
    public HodlItem getItem(long itemId){
        HodlItem item = HodlRepository.getInstance(context).findById(itemId);
        if(item != null){
            String coinName = CurrenciesRepository.getInstance(context).getCurrencyName(item.getQuoteCurrency());
            if(coinName != null && !coinName.isEmpty()){
                item.setCoinName(coinName);
            }
        }
        return item;
    }

    /**
     * Changes the stored items in place and returns the same list, or null if the repository gave
     * null. A name is tried from the quote currency, then from the exchange info's market; items
     * with neither keep their current name.
     */
    public ArrayList getItems(String accountKey){
        ArrayList items = HodlRepository.getInstance(context).findAll(accountKey);
        if(items != null) {
            for (HodlItem item : (ArrayList<HodlItem>) items) {
                String coinName = CurrenciesRepository.getInstance(context).getCurrencyName(item.getQuoteCurrency());
                if((coinName == null || coinName.isEmpty()) && item.getExchangeInfo() != null){
                    coinName = CurrenciesRepository.getInstance(context).getCurrencyName(item.getExchangeInfo().getMarket());
                }
                if(coinName != null && !coinName.isEmpty()){
                    item.setCoinName(coinName);
                }
            }
        }
        return items;
    }

    /**
     * The listener only forwards the fetched list; with a null callback the fetch still runs and
     * its result is discarded.
     */
    public void loadItems(String accountKey, final ItemsCallback callback){
        HodlSyncManager.getInstance(context).fetchItems(accountKey, new HodlSyncManager.ItemsListener() {
            @Override
            public void onItems(final ArrayList items) {
                if(callback != null){
                    callback.onItems(items);
                }
            }
        });
    }

    /**
     * Fills price, value and profit fields on the given items in place. The markets it matches
     * against are the list returned by fetchOpenOrdersDefault for the account.
     */
    public void calculateValues(final ArrayList items, final String accountKey, final ValuesCallback callback) {
        // This branch calls the callback with no null check, so it must be set here. It gets back
        // the same null or empty list.
        if(items == null || items.isEmpty()){
            callback.onResult(items, null);
        } else {
            tradeCalculator.fetchOpenOrdersDefault(accountKey, false, new MarketItemsCallback(){
                @Override
                public void onResult(ArrayList orders, GenericError error) {
                    // When orders is null every item keeps its old fields. The callback, if set,
                    // receives the list with a null error in every case, so the fetch's error
                    // never reaches it.
                    double currency = CurrenciesRepository.getInstance(context).getFiatRate();
                    if(orders != null) {
                        MarketSummaryItem selectedItem, btcMarket;
                        // profitValue and profitBtc are assigned on every path below, so no value
                        // carries from one item to the next.
                        double balanceValue, qtyValue, profitPercent, profitValue = 0, profitBtc = 0;
                        double lastBtcPrice = OrdersRepository.getInstance(context).getLastPrice();

                        for (final HodlItem item : (ArrayList<HodlItem>) items) {
                            // Items with no matching market pair are skipped and keep all their
                            // computed fields as they were.
                            Pair result = calculator.findMarketPair(orders, item.getBaseCurrency(), item.getQuoteCurrency(), "");
                            if(result != null && result.first != null){
                                String baseCurrency = item.getBaseCurrency();
                                String quoteCurrency = item.getQuoteCurrency();
                                selectedItem = (MarketSummaryItem) result.first;

                                double last = selectedItem.getLast();
                                item.setCurrentPrice(last);
                                item.setCurrentValue(OrdersRepository.getInstance(context).convertAmount(selectedItem.getLast(), selectedItem.getTradingMarket(), selectedItem.getCurrency(), accountKey));

                                qtyValue = item.getQuantity();
                                // gained is the per-unit price change. Example: buy 0.010 and last
                                // 0.012 give gained 0.002 and profitPercent 20. A zero buy price
                                // makes the percentage infinite, or NaN if last is also zero.
                                double gained = selectedItem.getLast() - item.getBuyPrice();
                                profitPercent = ((selectedItem.getLast() / item.getBuyPrice()) - 1) * 100;
                                item.setProfitPercent(profitPercent);

                                // In every branch profitBtc is profitValue × lastBtcPrice × fiat
                                // rate. Example here: quantity 2 and gained 0.002 give profitValue
                                // 0.004; at lastBtcPrice 30000 and rate 1, profitBtc is 120.
                                if(baseCurrency.equalsIgnoreCase("BTC")){
                                    balanceValue = lastBtcPrice * currency;
                                    profitValue = qtyValue * gained;
                                    profitBtc = balanceValue * profitValue;
                                }
                                else if(quoteCurrency.equalsIgnoreCase("BTC")){
                                    balanceValue = lastBtcPrice * currency;
                                    profitValue = qtyValue * gained / last;
                                    profitBtc = balanceValue * profitValue;
                                }
                                else {
                                    // Neither side is BTC: convert the gain through the base currency's BTC market
                                    result = calculator.findMarketSummary(orders, baseCurrency, "BTC");
                                    btcMarket = (MarketSummaryItem) result.first;

                                    if (btcMarket != null) {
                                        // The Boolean in result.second picks multiplying the gain
                                        // by the BTC market's last price when true and dividing by
                                        // it when false. Example: quantity 3, gained 0.5, BTC last
                                        // 0.25 give 0.375 when true and 6 when false.
                                        if((Boolean) result.second){
                                            balanceValue = lastBtcPrice * currency;
                                            profitValue = qtyValue * gained * btcMarket.getLast();
                                            profitBtc = balanceValue * profitValue;
                                        }
                                        else {
                                            balanceValue = lastBtcPrice * currency;
                                            profitValue = qtyValue * gained / btcMarket.getLast();
                                            profitBtc = balanceValue * profitValue;
                                        }
                                    } else {//btc market not found
                                        // The item still gets its price, value and percentage, but
                                        // both profit amounts are zero.
                                        profitBtc = 0;
                                        profitValue = 0;
                                    }
                                }
                                item.setProfitBtc(profitBtc);
                                item.setProfitAmount(profitValue);
                            }
                        }
                    }

                    if(callback != null){
                        callback.onResult(items, null);
                    }
                }
            });
        }
    }

    /**
     * Unless restoreItems returns an error, the account's stored items are cleared before the
     * returned ones are saved. An error goes to the callback and storage is left as it is. A null
     * list leaves the account empty.
     */
    public void restoreBackup(final HodlBackupItem backupItem, final RestoreCallback callback){
        if(backupItem != null){
            HodlSyncManager.getInstance(context).restoreItems(backupItem, new HodlSyncManager.RestoreListener() {
                @Override
                public void onResult(final ArrayList items, final GenericError error) {
                    if(error != null){
                        if(callback != null){
                            callback.onResult(error);
                        }
                        return;
                    }
                    // The account index is read when the response arrives, so the clear and the
                    // sync notice use whichever account is current at that moment.
                    int accountId = AppSettings.getInstance(context).getAccountIndex();
                    HodlRepository.getInstance(context).clearAccount(accountId, backupItem.getAccountKey());
                    if(items != null) {
                        for (final HodlItem item : (ArrayList<HodlItem>) items) {
                            // Each restored item is saved with its own key as the second argument.
                            // One sync notice for the backup's account key follows the loop.
                            HodlRepository.getInstance(context).saveItem(item, item.getItemKey());
                        }
                    }
                    HodlSyncManager.getInstance(context).notifyChanged(accountId, backupItem.getAccountKey());
                    if(callback != null){
                        callback.onResult(null);
                    }
                }
            });
        } else {
            // A null backup reports a new GenericError. This path calls the callback without a
            // null check, so it must be set.
            callback.onResult(new GenericError());
        }
    }
}
