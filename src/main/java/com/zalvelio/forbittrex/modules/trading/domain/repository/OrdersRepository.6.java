package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGMarketFuturesSummaryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGMarketSummaryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderHistoryResponse;
import j$.util.concurrent.ConcurrentHashMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import okhttp3.WebSocket;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import settings.AppSettings;
import app.util.FormatUtils;

public class OrdersRepository {
    public interface OrderBookCallback {

        void onOrderBook(OrderBookResponse response, GenericError error);

    }

    public interface EmptyListener {}

    private Context context = null;

    /**
     * For each response or request failure, emits one Pair of MarketSummaryItem and GenericError
     * and then completes. The summary is built from the Bitget spot or futures ticker, depending
     * on the market type.
     */
    public Observable fetchMarketSummary(final String tradingMarket, final String cur, final String marketType)
    {
        return Observable.create(
                new Observable.OnSubscribe() {
                    public void call(Object observer)
                    {
                        subscribeTo((Subscriber)observer);
                    }

                    public void subscribeTo(final Subscriber subscriber) {
                        String type = marketType;
                        // A null or empty market type falls back to the one stored in app
                        // settings. The resolved type then picks the endpoint, the API call and
                        // the response parser.
                        if (type == null || type.isEmpty()) type = AppSettings.getInstance(context).getTradingMode();
                        String marketName = buildSymbol(tradingMarket, cur, type);
                        String pt = "";
                        String productType = "";
                        if (FormatUtils.isFuturesType(type)) {
                            // Only FUT_USDC selects the USDC product type. Every other futures
                            // type is queried as USDT-FUTURES.
                            pt = type.equalsIgnoreCase("FUT_USDC") ? "USDC-FUTURES" : "USDT-FUTURES";
                            productType = "&productType=" + pt;
                        }

                        // Futures use the single-ticker endpoint with a productType parameter,
                        // while spot uses the tickers endpoint with the symbol alone.
                        String path = FormatUtils.isFuturesType(type) ? String.format("https://api.bitget.com/api/v2/mix/market/ticker?symbol=%1$s%2$s", marketName, productType) :
                                String.format("https://api.bitget.com/api/v2/spot/market/tickers?symbol=%1$s", marketName);

                        Observable observable = null;
                        if (FormatUtils.isFuturesType(type)) observable = getApi().getBitgetFuturesMarketSummary(path);
                        else observable = getApi().getBitgetMarketSummary(path);

                        if (observable != null) {
                            observable.subscribe(
                                    FormatUtils.isFuturesType(type) ? new Subscriber<BTGMarketFuturesSummaryResponse>() {
                                        @Override
                                        public void onCompleted() {

                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            GenericError error = new GenericError();
                                            if (e instanceof HttpException) {
                                                HttpException httpException = (HttpException) e;
                                                if (httpException.code() != 200) {
                                                    if (httpException.code() == 429) {
                                                        error = new GenericError("ERROR_CODE_0429");
                                                        String errorMessage = context.getString(R.string.too_many_api_requests_error_text);
                                                        error.setMessage(errorMessage);
                                                    } else if( httpException.code() == 503) {
                                                        error = new GenericError("ERROR_CODE_0503");
                                                        String errorMessage = context.getString(R.string.unavailable_api_requests_error_text);
                                                        error.setMessage(errorMessage);
                                                    } else {
                                                        error = new GenericError("ERROR_CODE_0000");
                                                    }
                                                }
                                            }
                                            // Failures are never passed on through onError. The
                                            // caller always gets one Pair with a null summary and
                                            // an error, then completion. Only 429 and 503 carry a
                                            // localized message. Other HTTP codes get
                                            // ERROR_CODE_0000, and non-HTTP failures get a default
                                            // GenericError.
                                            subscriber.onNext(new Pair<MarketSummaryItem, GenericError>(null, error));
                                            subscriber.onCompleted();

                                        }

                                        @Override
                                        public void onNext(BTGMarketFuturesSummaryResponse btgMarketSummaryResponse) {

                                            MarketSummaryItem marketSummaryItem = null;
                                            GenericError error = null;
                                            // A null response or a response without first data
                                            // gives a null summary with a default error.
                                            if (btgMarketSummaryResponse != null) {
                                                if (btgMarketSummaryResponse.getFirstData() != null) {
                                                    marketSummaryItem = new MarketSummaryItem();
                                                    BTGMarketFuturesSummaryResponse.DataResponseObject marketSummary = btgMarketSummaryResponse.getFirstData();
                                                    // The market name is the currency requested by the
                                                    // caller, while the symbol set below comes from the
                                                    // response.
                                                    marketSummaryItem.setMarketName(cur);
                                                    // Each numeric field goes through Double.valueOf,
                                                    // which throws on a null or non-numeric string. The
                                                    // response must therefore carry all of these as
                                                    // decimal text.
                                                    marketSummaryItem.setHigh(Double.valueOf(marketSummary.getHigh24h()));
                                                    marketSummaryItem.setLow(Double.valueOf(marketSummary.getLow24h()));
                                                    marketSummaryItem.setVolume(Double.valueOf(marketSummary.getQuoteVolume()));
                                                    marketSummaryItem.setLast(Double.valueOf(marketSummary.getLastPr()));
                                                    marketSummaryItem.setBaseVolume(Double.valueOf(marketSummary.getBaseVolume()));
                                                    marketSummaryItem.setTimestamp("");
                                                    marketSummaryItem.setBid(Double.valueOf(marketSummary.getBidPr()));
                                                    marketSummaryItem.setAsk(Double.valueOf(marketSummary.getAskPr()));
                                                    marketSummaryItem.setOpenBuyOrders(0);
                                                    marketSummaryItem.setOpenSellOrders(0);
                                                    marketSummaryItem.setPrevDay(Double.valueOf(marketSummary.getOpen24h()));
                                                    marketSummaryItem.setCreated("");
                                                    marketSummaryItem.setCurrency(cur);
                                                    marketSummaryItem.setSymbol(marketSummary.getSymbol());
                                                    marketSummaryItem.setCurrencyLong(CurrenciesRepository.getInstance(context).getCurrencyName(cur));
                                                    marketSummaryItem.setFiatValue(0.0);
                                                    marketSummaryItem.setTradingMarket(tradingMarket);
                                                    // The 24h change is scaled by 100, so a value of
                                                    // "0.0153" becomes 1.53.
                                                    marketSummaryItem.setPriceIncrement(FormatUtils.parseDoubleSafe(marketSummary.getChangeUtc24h()) * 100.0);
                                                } else {
                                                    error = new GenericError();
                                                }
                                            } else {
                                                error =new GenericError();
                                            }
                                            subscriber.onNext(new Pair<MarketSummaryItem, GenericError>(marketSummaryItem, error));
                                            subscriber.onCompleted();
                                        }
                                    } :
                                    new Subscriber<BTGMarketSummaryResponse>() {
                                        @Override
                                        public void onCompleted() {

                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            GenericError error = new GenericError();
                                            if (e instanceof HttpException) {
                                                HttpException httpException = (HttpException) e;
                                                if (httpException.code() != 200) {
                                                    if (httpException.code() == 429) {
                                                        error = new GenericError("ERROR_CODE_0429");
                                                        String errorMessage = context.getString(R.string.too_many_api_requests_error_text);
                                                        error.setMessage(errorMessage);
                                                    } else if( httpException.code() == 503) {
                                                        error = new GenericError("ERROR_CODE_0503");
                                                        String errorMessage = context.getString(R.string.unavailable_api_requests_error_text);
                                                        error.setMessage(errorMessage);
                                                    } else {
                                                        error = new GenericError("ERROR_CODE_0000");
                                                    }
                                                }
                                            }
                                            // This uses the same error mapping as the futures
                                            // branch: one Pair with a null summary, then
                                            // completion.
                                            subscriber.onNext(new Pair<MarketSummaryItem, GenericError>(null, error));
                                            subscriber.onCompleted();

                                        }

                                        @Override
                                        public void onNext(BTGMarketSummaryResponse btgMarketSummaryResponse) {

                                            MarketSummaryItem marketSummaryItem = null;
                                            GenericError error = null;
                                            if (btgMarketSummaryResponse != null) {
                                                if (btgMarketSummaryResponse.getFirstData() != null) {
                                                    marketSummaryItem = new MarketSummaryItem();
                                                    BTGMarketSummaryResponse.DataResponseObject marketSummary = btgMarketSummaryResponse.getFirstData();
                                                    marketSummaryItem.setMarketName(cur);
                                                    marketSummaryItem.setHigh(Double.valueOf(marketSummary.getHigh24h()));
                                                    marketSummaryItem.setLow(Double.valueOf(marketSummary.getLow24h()));
                                                    marketSummaryItem.setVolume(Double.valueOf(marketSummary.getQuoteVolume()));
                                                    marketSummaryItem.setLast(Double.valueOf(marketSummary.getLastPr()));
                                                    marketSummaryItem.setBaseVolume(Double.valueOf(marketSummary.getBaseVolume()));
                                                    marketSummaryItem.setTimestamp("");
                                                    marketSummaryItem.setBid(Double.valueOf(marketSummary.getBidPr()));
                                                    marketSummaryItem.setAsk(Double.valueOf(marketSummary.getAskPr()));
                                                    marketSummaryItem.setOpenBuyOrders(0);
                                                    marketSummaryItem.setOpenSellOrders(0);
                                                    marketSummaryItem.setPrevDay(Double.valueOf(marketSummary.getOpen24h()));
                                                    marketSummaryItem.setCreated("");
                                                    marketSummaryItem.setCurrency(cur);
                                                    marketSummaryItem.setSymbol(marketSummary.getSymbol());
                                                    marketSummaryItem.setCurrencyLong(CurrenciesRepository.getInstance(context).getCurrencyName(cur));
                                                    marketSummaryItem.setFiatValue(0.0);
                                                    marketSummaryItem.setTradingMarket(tradingMarket);
                                                    // This uses the same scaling as the futures branch,
                                                    // so "-0.02" gives -2.0.
                                                    marketSummaryItem.setPriceIncrement(FormatUtils.parseDoubleSafe(marketSummary.getChangeUtc24h()) * 100.0);
                                                } else {
                                                    error = new GenericError();
                                                }
                                            } else {
                                                error =new GenericError();
                                            }
                                            subscriber.onNext(new Pair<MarketSummaryItem, GenericError>(marketSummaryItem, error));
                                            subscriber.onCompleted();
                                        }
                                    });
                        } else {
                            subscriber.onError(null);
                        }
                    }

                }
        );
    }

    /**
     * Orders strings with String.compareTo, so the order is case-sensitive. A null on either side
     * yields -1.
     */
    public class StringComparator implements Comparator
    {
        public int compareStrings(String str1, String str2) {
            if (str1 == null || str2 == null) {
                return -1;
            } else {
                return str1.compareTo(str2);
            }
        }

        public int compare(Object arg0, Object arg1) {
            return compareStrings((String)arg0, (String)arg1);
        }

    }

    /**
     * Orders market items by name with String.compareTo. A null name on either side yields -1.
     */
    public class MarketItemComparator implements Comparator
    {
        public int compareItems(MarketItem item1, MarketItem item2) {
            if (item1.getName() == null || item2.getName() == null) {
                return -1;
            } else {
                return item1.getName().compareTo(item2.getName());
            }
        }

        public int compare(Object arg0, Object arg1) {
            return compareItems((MarketItem)arg0, (MarketItem)arg1);
        }

    }

    private Map closedOrdersMap;

    private ExchangeApi futuresApi;
    private ExchangeApi publicApi;
    private ExchangeApi spotApi;

    /**
     * The 'Z' is a quoted literal, not a zone pattern, so a parsed offset is ignored and the
     * formatter's own time zone applies. SimpleDateFormat is not thread-safe, so this shared
     * instance must not be used from several threads at once.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private ConcurrentHashMap symbolsMap;
    private ConcurrentHashMap futuresExchangeInfo;

    private String listenKey = null;

    boolean spotLoaded = false;

    private long lastUpdateTime = 0;

    private ArrayList favoriteMarkets = new ArrayList();

    boolean futuresLoaded = false;

    boolean orderPlaced = false;
    boolean stopLossPlaced = false;
    boolean takeProfitPlaced = false;
    boolean leverageUpdated = false;
    boolean marginModeUpdated = false;

    private ArrayList orderBookCallbacks;
    private ArrayList tickerCallbacks;

    private boolean spotSocketConnected = false;
    private boolean futuresSocketConnected = false;

    private Map transactionsMap;
    private Map openOrdersMap;

    private ConcurrentHashMap spotExchangeInfo;

    private HashMap tickersMap;
    private HashMap orderBooksMap;

    private ArrayList marketsList;

    private HashMap pricesMap;

    private ConcurrentHashMap spotTickers;
    private ConcurrentHashMap futuresTickers;

    private long lastPingTime = 0L;

    private ArrayList currenciesList;

    private HashMap balancesMap;

    private ConcurrentHashMap usdcFuturesExchangeInfo;

    public boolean isExchangeInfoLoaded() {
        // Returns true only when the spot, futures and USDC futures info maps are all present and
        // non-empty. A single empty map makes this false.
        return spotExchangeInfo != null && !spotExchangeInfo.isEmpty() && futuresExchangeInfo != null && !futuresExchangeInfo.isEmpty() && usdcFuturesExchangeInfo != null && !usdcFuturesExchangeInfo.isEmpty();
    }

    private Map positionsMap;

    private ConcurrentHashMap usdcFuturesTickers;

    private Timer spotTimer;
    private Timer futuresTimer;
    private boolean reconnecting = false;

    private WebSocket spotWebSocket;
    private WebSocket futuresWebSocket;

    private Subscription pingSubscription;

    private HashMap leverageMap;

    private SharedPreferences preferences = null;
    private SharedPreferences.Editor preferencesEditor = null;

    /**
     * Builds the market list for one quote currency. Futures names include the expiry date and
     * show XBT as BTC. In MARGIN mode, spot markets without margin enabled are dropped. The result
     * is sorted by name.
     */
    public ArrayList getMarketItems(String baseCurrency, String marketType)
    {
        ArrayList marketItems = new ArrayList();

        if (marketType == null || marketType.isEmpty()) marketType = AppSettings.getInstance(context).getTradingMode();
        // Market types are compared case-insensitively. Anything other than FUTURES or FUT_USDC is
        // read from the spot info, MARGIN included.
        boolean isMarginMode = marketType.equalsIgnoreCase("MARGIN");
        boolean isFutures = marketType.equalsIgnoreCase("FUTURES");
        boolean isUsdc = marketType.equalsIgnoreCase("FUT_USDC");
        try {
            if (isFutures || isUsdc) {
                // Market-group aliases are replaced by a quote currency before matching against
                // the futures info.
                if (baseCurrency != null) {
                    if (baseCurrency.equalsIgnoreCase("USDT-M")) baseCurrency = "USDC";
                    else if (baseCurrency.equalsIgnoreCase("COIN-M")) baseCurrency = "USD";
                }
                ConcurrentHashMap marketMap = isUsdc ? usdcFuturesExchangeInfo : futuresExchangeInfo;
                for (Iterator iterator = marketMap.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    ExchangeInfoItem ei = (ExchangeInfoItem)entry.getValue();
                    // Matching is case-insensitive. A null base currency matches nothing, so the
                    // list comes back empty.
                    if (ei.getQuoteCurrency().equalsIgnoreCase(baseCurrency))
                    {
                        MarketItem mi = new MarketItem();
                        long expDate = ei.getExpirationTime();
                        String currency = ei.getQuoteCurrency();
                        String name = formatSymbolWithDate(currency, ei.getBaseCurrency(), expDate);
                        if (name != null) name = name.replace("XBT", "BTC");
                        if (currency != null) currency = currency.replace("XBT", "BTC");
                        mi.setName(name);
                        mi.setMarket(currency);
                        mi.setExchangeInfo(ei);
                        marketItems.add(mi);
                    }
                }
            } else {
                for (Iterator iterator = spotExchangeInfo.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    ExchangeInfoItem ei = (ExchangeInfoItem)entry.getValue();
                    if (ei.getQuoteCurrency().equalsIgnoreCase(baseCurrency))
                    {
                        MarketItem mi = new MarketItem();
                        mi.setName(ei.getBaseCurrency());
                        // The market is set to the caller's base currency exactly as given, not to
                        // the info item's quote currency, so its letter case may differ from the
                        // exchange info.
                        mi.setMarket(baseCurrency);
                        mi.setExchangeInfo(ei);
                        if (isMarginMode)
                        {
                            if (ei.isMarginEnabled()) marketItems.add(mi);
                        } else marketItems.add(mi);
                    }
                }
            }
        } catch (ConcurrentModificationException exp) {
            // the maps may be refreshed while iterating; the items collected so far are returned
        }
        // Names are sorted with String.compareTo, so uppercase names come before lowercase ones.
        Collections.sort(marketItems, new MarketItemComparator());
        return marketItems;
    }

    public ArrayList getSymbols(String baseCurrency, String marketType)
    {
        ArrayList symbolsList = new ArrayList();

        if (!symbolsList.isEmpty()) Collections.sort(symbolsList, new StringComparator());
        return symbolsList;
    }

    public Observable fetchConversion(double amount, String fromCurrency, String toCurrency) {
        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object observer) {
                subscribeTo((Subscriber)observer);
            }

            // nothing is requested, the observable never emits
            public void subscribeTo(Subscriber subscriber) {}
        });
    }

    public Observable loadMarketsSnapshot() {
        // Uses the snapshot without forcing a refresh.
        return fetchMarketsSnapshot(false);
    }

    public void stopFuturesTimer() {
        // The field is read once into a local and cleared after cancel. A cancelled Timer cannot
        // schedule tasks again, so later updates need a new Timer.
        Timer timer = futuresTimer;
        if (timer != null) {
            timer.cancel();
            futuresTimer = null;
        }
    }

    /**
     * Returns the step size from the exchange info that matches the market type. It returns an
     * empty string when the symbol is unknown or that info map is null.
     */
    public String getStepSize(String tradingMarket, String currency, String marketType) {
        if (marketType == null || marketType.isEmpty()) marketType = AppSettings.getInstance(context).getTradingMode();
        String symbol = buildSymbol(tradingMarket, currency, marketType);
        String stepSize = "";
        // Spot info is looked up under the "EXCHANGE" type, and every type other than FUTURES and
        // FUT_USDC goes there.
        if (marketType != null && marketType.equalsIgnoreCase("FUTURES")) {
            if (futuresExchangeInfo != null) {
                ExchangeInfoItem item = findExchangeInfoItem(symbol, "FUTURES");
                if (item != null) stepSize = item.getStepSize();
            }
        } else if (marketType != null && marketType.equalsIgnoreCase("FUT_USDC")) {
            if (usdcFuturesExchangeInfo != null) {
                ExchangeInfoItem item = findExchangeInfoItem(symbol, "FUT_USDC");
                if (item != null) stepSize = item.getStepSize();
            }
        } else if (spotExchangeInfo != null) {
            ExchangeInfoItem item = findExchangeInfoItem(symbol, "EXCHANGE");
            if (item != null) stepSize = item.getStepSize();
        }
        return stepSize;
    }

    public void refreshData() {}

    public Observable fetchMarketsSnapshot(boolean forceRefresh) {
        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object observer) {
                subscribeTo((Subscriber)observer);
            }

            public void subscribeTo(Subscriber subscriber) {
                // Emits the snapshot with a null error synchronously, on the subscribing thread,
                // then completes.
                subscriber.onNext(new Pair<>(OrdersRepository.getMarketsSnapshot(OrdersRepository.this), null));
                subscriber.onCompleted();
            }
        });
    }

    public void addEmptyListener(EmptyListener listener) {}

    public Observable fetchTradeHistory(String tradingMarket, String currency) {
        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object observer) {
                subscribeTo((Subscriber)observer);
            }

            // nothing is requested, the observable never emits
            public void subscribeTo(Subscriber subscriber) {}
        });
    }

    public void stopSpotTimer() {
        // This works the same way as stopFuturesTimer: cancel once, then clear the field so a new
        // Timer can be created.
        Timer timer = spotTimer;
        if (timer != null) {
            timer.cancel();
            spotTimer = null;
        }
    }

    public boolean isMarketAvailable(String tradingMarket, String currency, String marketType) {
        // Exchange info is requested before the check. A null market, currency or type always
        // gives false.
        ensureExchangeInfoLoaded();
        if (tradingMarket != null && currency != null && marketType != null) {
            String symbol = buildSymbol(tradingMarket, currency, marketType);
            // while the exchange info is not loaded every market is treated as available
            if (marketType.equalsIgnoreCase("FUTURES")) {
                ConcurrentHashMap infoMap = futuresExchangeInfo;
                if (infoMap == null || infoMap.isEmpty() || futuresExchangeInfo.containsKey(symbol)) return true;
            } else if (marketType.equalsIgnoreCase("FUT_USDC")) {
                ConcurrentHashMap infoMap = usdcFuturesExchangeInfo;
                if (infoMap == null || infoMap.isEmpty() || usdcFuturesExchangeInfo.containsKey(symbol)) return true;
            } else {
                ConcurrentHashMap infoMap = spotExchangeInfo;
                if (infoMap == null || infoMap.isEmpty() || spotExchangeInfo.containsKey(symbol)) return true;
            }
        }
        return false;
    }

    /**
     * This is the same lookup as getStepSize, returning the tick size or an empty string.
     */
    public String getTickSize(String tradingMarket, String currency, String marketType) {
        if (marketType == null || marketType.isEmpty()) marketType = AppSettings.getInstance(context).getTradingMode();
        String symbol = buildSymbol(tradingMarket, currency, marketType);
        String tickSize = "";
        if (marketType != null && marketType.equalsIgnoreCase("FUTURES")) {
            if (futuresExchangeInfo != null) {
                ExchangeInfoItem item = findExchangeInfoItem(symbol, "FUTURES");
                if (item != null) tickSize = item.getTickSize();
            }
        } else if (marketType != null && marketType.equalsIgnoreCase("FUT_USDC")) {
            if (usdcFuturesExchangeInfo != null) {
                ExchangeInfoItem item = findExchangeInfoItem(symbol, "FUT_USDC");
                if (item != null) tickSize = item.getTickSize();
            }
        } else if (spotExchangeInfo != null) {
            ExchangeInfoItem item = findExchangeInfoItem(symbol, "EXCHANGE");
            if (item != null) tickSize = item.getTickSize();
        }
        return tickSize;
    }

    public Observable placeOrder(String baseCurrency, String quoteCurrency, double price, double size, boolean bBid, String type, String marketType, HashMap options)
    {
        AppSettings.getInstance(context).getTradingMode();
        // Uses the API key, secret and passphrase stored in app settings, with no client order id
        // and an order index of -1.
        return placeOrderWithApiKeys(baseCurrency, quoteCurrency, price, size, bBid, type, marketType, options,
                AppSettings.getInstance(context).getApiKey(), AppSettings.getInstance(context).getApiSecret(),
                AppSettings.getInstance(context).getPassphrase(), null, -1);
    }

    public Observable fetchOrders(String tradingMarket, String currency, boolean refresh) {
        return Observable.create(new FetchOrdersOnSubscribe(this, currency, refresh, tradingMarket));
    }

    public void removeOrderBookCallback(OrderBookCallback callback) {
        ArrayList list = orderBookCallbacks;
        if (list != null) {
            list.remove(callback);
            // Order-book updates stop once the last callback is removed. Removing a callback that
            // was never added also triggers the stop when the list is empty.
            if (orderBookCallbacks.size() == 0) stopOrderBookUpdates();
        }
    }

    public Observable fetchMarketTrades(String tradingMarket, String currency) {
        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object observer) {
                subscribeTo((Subscriber)observer);
            }

            // nothing is requested, the observable never emits
            public void subscribeTo(Subscriber subscriber) {}
        });
    }

    public double getMinQuantity(ExchangeInfoItem item) {
        // The numeric minimum is used when the item has one; otherwise the string form is parsed.
        // A null item gives 0.0.
        return item != null ? item.isMinQuantityNumeric() ? item.getMinQuantityValue() : FormatUtils.parseDoubleSafe(item.getMinQuantity()) : 0.0;
    }

    public Observable placeOrderWithApiKeys(String baseCurrency, String quoteCurrency, double price, double size, boolean bBid, String type, String marketType, HashMap options,
            String apiKey, String apiSecret, String passphrase, String clientOrderId, int orderIndex) {
        // These flags are shared by every order on this instance and are cleared when the
        // observable is created, not when it is subscribed. Creating a second order observable
        // before an earlier one is subscribed clears them again for both.
        orderPlaced = false;
        stopLossPlaced = false;
        takeProfitPlaced = false;
        leverageUpdated = false;
        marginModeUpdated = false;
        return Observable.create(new PlaceOrderOnSubscribe(this, price, size, apiKey, apiSecret, passphrase, baseCurrency, quoteCurrency, options, orderIndex, type, marketType));
    }

    public Observable placeOrderWithCredentials(String tradingMarket, String cur, boolean bBid, APICredentials lastCredentials, String marketType)
    {
        return submitOrder(tradingMarket, cur, bBid, true, "", "", null, null, lastCredentials, marketType);
    }

    public void resetSpotLoaded() {
        spotLoaded = false;
    }

    public Observable isOrderFilled(final String tradingMarket, final String cur, final String uuid, final boolean isBuyOrder, final String marketType) {
        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object observer) {
                subscribeTo((Subscriber)observer);
            }

            public void subscribeTo(final Subscriber subscriber) {
                Observable observable = fetchOrderDetail(tradingMarket, cur, uuid, isBuyOrder, marketType);
                if (observable != null) {
                    // The detail request is subscribed one second after this observable is, so the
                    // answer reflects the order state at least a second later.
                    observable.delaySubscription(1L, TimeUnit.SECONDS).subscribe(new Subscriber<Pair<OrderDetailResponse, GenericError>>() {
                        public void onCompleted() {}

                        public void onError(Throwable e) {
                            subscriber.onError(e);
                        }

                        public void onNext(Pair<OrderDetailResponse, GenericError> result) {
                            if (result == null) {
                                subscriber.onError((Throwable)null);
                                return;
                            }
                            // The detail's error is passed on unchanged. Without a detail, filled
                            // stays false.
                            GenericError error = (GenericError)result.second;
                            Boolean filled = Boolean.valueOf(false);
                            if (result.first != null) {
                                OrderDetailResponse detail = (OrderDetailResponse)result.first;
                                // Filled here means the detail is marked cancelled and some
                                // quantity was executed. For example, quantity 2.0 with 0.5
                                // remaining gives 1.5 executed, so a cancelled detail yields true.
                                // A detail with nothing executed, or one not marked cancelled,
                                // yields false.
                                boolean isComplete = detail.isCancelled();
                                boolean isPartiallyFilled = (detail.getQuantity() - detail.getQuantityRemaining() > 0.0D);
                                filled = Boolean.valueOf(isComplete && isPartiallyFilled);
                            }
                            subscriber.onNext(new Pair(filled, error));
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    subscriber.onError((Throwable)null);
                }
            }
        });
    }

    /**
     * Emits one OrderHistoryResponse built from the order detail, paired with the detail's error.
     * The response is null when the order is cancelled or no detail came back.
     */
    public Observable fetchOrderHistory(final String tradingMarket, final String cur, final String uuid, final boolean isBuyOrder, final String orderType)
    {
        return Observable.create(
                new Observable.OnSubscribe() {
                    public void call(Object observer)
                    {
                        subscribeTo((Subscriber)observer);
                    }

                    public void subscribeTo(final Subscriber subscriber) {

                        Observable observable = fetchOrderDetail(tradingMarket, cur, uuid, isBuyOrder, orderType);
                        if (observable != null) {
                            // This uses the same one-second delay as isOrderFilled before the
                            // detail is requested.
                            observable.delaySubscription(1, TimeUnit.SECONDS).subscribe(
                                    new Subscriber<Pair<OrderDetailResponse, GenericError>>() {
                                        @Override
                                        public void onCompleted() {
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            subscriber.onError(e);
                                        }

                                        @Override
                                        public void onNext(Pair<OrderDetailResponse, GenericError> result) {

                                            if (result == null) {
                                                subscriber.onError(null);
                                                return;
                                            }
                                            OrderHistoryResponse historyItem = null;
                                            if (result.first != null) {
                                                OrderDetailResponse detail = result.first;
                                                boolean cancel = detail.isCancelled();
                                                if (!cancel) {
                                                    historyItem = new OrderHistoryResponse();
                                                    historyItem.setOrderUuid(uuid);
                                                    historyItem.setPrice(detail.getPrice());
                                                    historyItem.setQuantity(detail.getQuantity());
                                                    historyItem.setPricePerUnit(detail.getPricePerUnit());
                                                    historyItem.setCommission(detail.getCommission());
                                                }
                                            }
                                            GenericError error = result.second;
                                            subscriber.onNext(new Pair<OrderHistoryResponse, GenericError>(historyItem, error));
                                            subscriber.onCompleted();
                                        }
                                    });
                        } else {
                            subscriber.onError(null);
                        }
                    }
                }
        );
    }


}
