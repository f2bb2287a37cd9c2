package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.SharedPreferences;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGMarketFuturesSummariesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGMarketSummariesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import j$.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import okhttp3.WebSocket;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import settings.AppSettings;
import app.util.AppConstants;
import app.util.FormatUtils;
import app.util.MarketStatsStore;

public class OrdersRepository {

    private ExchangeApi api;
    private ExchangeApi bitgetApi;
    private ExchangeApi bitgetFuturesApi;


    private ArrayList<ExchangeInfoItem> exchangeInfoItems;
    private HashMap<String, ExchangeInfoItem> exchangeInfoMap;

    /**
     * ConcurrentHashMap rejects null keys and null values, so prices without a value cannot be
     * stored as null entries.
     */
    private ConcurrentHashMap<String, Double> lastPrices;
    private ConcurrentHashMap<String, Double> tickers;
    private ConcurrentHashMap orderBooks;
    private ConcurrentHashMap marketHistories;

    private ConcurrentHashMap openOrders;

    private ConcurrentHashMap stopPrices;


    /**
     * The Z is a quoted literal, not a zone pattern, so this formatter uses its own time zone, the
     * default unless one is set. SimpleDateFormat is not thread-safe, so one instance must not be
     * used from several threads at once.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");


    private Map stopPriceAlerts;
    private Map<String,String> stopPriceMarkets;

    private Timer fakeOrdersRemoverTimer;
    private Timer watchTimer;

    private HashMap<String,Long> lastUpdateTimes,lastRequestTimes;


    private ArrayList<MarketSummaryItem> marketSummaries;

    private boolean ordersLoaded = false,tradesLoaded = false;

    private long lastCheckTime = 0L;


    private long lastTickersUpdate,lastOrdersUpdate;
    /**
     * getNumberInstance is declared to return NumberFormat. The cast throws ClassCastException if
     * the configured locale yields another subclass.
     */
    DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getNumberInstance(AppConstants.LocaleHolder.locale);


    private HashMap<String, Integer> retryCounts;

    private ArrayList pendingItems;

    private WebSocket webSocket;
    private WebSocket futuresWebSocket;

    private Subscription tickersSubscription;
    private Subscription ordersSubscription;
    private Subscription tradesSubscription;

    private HashMap webSocketChannels;

    private Timer pingTimer;

    private FavoriteItem selectedFavorite = null;

    private SharedPreferences preferences = null;
    private SharedPreferences.Editor preferencesEditor = null;

    boolean webSocketConnected = false;
    boolean futuresWebSocketConnected = false;


    public interface OrderStateListener {

    }


    /**
     * Emits a pair whose second element is always null in this method. With usecache and a
     * non-null market, a non-empty cached list is returned without a request. Otherwise the list
     * is fetched from the futures or spot tickers endpoint and stored under market.
     */
    public Observable<Pair<ArrayList<MarketSummaryItem>, ArrayList<FavoriteItem>>> loadMarketSummaries(String market, final boolean usecache, boolean reset) {



        return Observable.create(new Observable.OnSubscribe<Pair<ArrayList<MarketSummaryItem>, ArrayList<FavoriteItem>>>() {
            @Override
            public void call(final Subscriber<? super Pair<ArrayList<MarketSummaryItem>, ArrayList<FavoriteItem>>> subscriber) {

                // This runs before the cache check, so it runs on every subscription, including
                // ones answered from the cache.
                OrdersRepository.runConnectCheck(OrdersRepository.this);

                // Serve cached summaries when allowed
                if (usecache && market != null) {
                    ArrayList<MarketSummaryItem> _items = (ArrayList<MarketSummaryItem>) OrdersRepository.getOrderMap(OrdersRepository.this).get(market);
                    // A cached entry is served only when the key exists and its list is non-empty.
                    // An empty cached list falls through to a fresh request instead of returning
                    // zero items.
                    if (OrdersRepository.getOrderMap(OrdersRepository.this).containsKey(market) && !((ArrayList<MarketSummaryItem>) OrdersRepository.getOrderMap(OrdersRepository.this).get(market)).isEmpty()) {
                        subscriber.onNext(new Pair<>((ArrayList<MarketSummaryItem>) OrdersRepository.getOrderMap(OrdersRepository.this).get(market), null));
                        subscriber.onCompleted();
                        return;
                    }
                }



                if (FormatUtils.isFuturesType(market)) {

                    // Only "FUT_USDC" (any case, e.g. "fut_usdc") selects USDC-FUTURES. Every
                    // other futures market type requests USDT-FUTURES.
                    String urlFutures ="https://api.bitget.com/api/v2/mix/market/tickers?productType=" + (market.equalsIgnoreCase("FUT_USDC") ? "USDC-FUTURES" : "USDT-FUTURES");


                    Observable<BTGMarketFuturesSummariesResponse> responseObservable = getApi().getBitgetFuturesMarketSummaries(urlFutures);

                    if (responseObservable == null) {

                        // The error carries no Throwable, so onError handlers of this observable
                        // must accept null.
                        subscriber.onError(null);
                    }  else {
                        // Completion is signalled from onNext after the list is emitted, so the
                        // inner onCompleted stays empty. A source that completes without calling
                        // onNext leaves the outer subscriber without onNext, onCompleted or
                        // onError.
                        responseObservable.subscribe(new Subscriber<BTGMarketFuturesSummariesResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                                subscriber.onError(e);
                            }

                            @Override
                            public void onNext(BTGMarketFuturesSummariesResponse response) {

                                // A failed response, or one without data, is reported as
                                // onError(null) rather than as an empty list.
                                if (response != null && response.isSuccess() && response.getData() != null) {
                                    ArrayList<MarketSummaryItem> _out = new ArrayList<MarketSummaryItem>();

                                    String thisMarket = market;


                                    for (BTGMarketFuturesSummariesResponse.TickerResponseObject item : response.getData()) {
                                        // Any exception while building one ticker drops only that
                                        // ticker. For example, Double.valueOf on a null field
                                        // throws NullPointerException and a non-numeric string
                                        // throws NumberFormatException. The loop then moves to the
                                        // next ticker and the list comes out shorter.
                                        try {

                                            ExchangeInfoItem infoItem = OrdersRepository.findExchangeInfo(OrdersRepository.this, item.getSymbol(), thisMarket);

                                            // Tickers with no exchange info for this market are
                                            // skipped before any item is built. The output, the
                                            // cache and MarketStatsStore only ever see symbols
                                            // known to exchange info.
                                            if(null == infoItem)
                                                continue;

                                            MarketSummaryItem msItem = new MarketSummaryItem();

                                            String symbol = item.getSymbol();
                                            long ts = infoItem.getExpireDate();
                                            String prettyTradingMarket = infoItem.getTradingMarket();
                                            String label =infoItem.getMarket();

                                            // "(Perp)" is the default tag and is kept when the
                                            // expire date is 0. It is also kept when date
                                            // formatting throws, because the catch leaves the tag
                                            // unchanged.
                                            String expirationTag = "(Perp)";

                                            // futures expiration info, dated contracts show their expiry date
                                            if (ts != 0)
                                            {
                                                try {
                                                    Date d = new Date(ts/1000);
                                                    expirationTag = "(" + OrdersRepository.getDateLabelFormat(OrdersRepository.this).format(d) + ")";
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }


                                            msItem.setInfoItem(infoItem);

                                            // XBT is rewritten to BTC only in the two display
                                            // names. For example, "XBTUSD" is displayed as
                                            // "BTCUSD", while the market name and currency fields
                                            // below keep the raw value from the exchange info.
                                            if (prettyTradingMarket != null)
                                                prettyTradingMarket = prettyTradingMarket.replace("XBT","BTC");

                                            if (label != null)
                                                label = label.replace("XBT","BTC");


                                            msItem.setMarketName(infoItem.getMarket());
                                            msItem.setPrettyTradingMarket(prettyTradingMarket);
                                            msItem.setPrettyMarket(label);
                                            msItem.setMarketTag(expirationTag);


                                            msItem.setHigh(Double.valueOf(item.getHigh24h()));
                                            msItem.setLow(Double.valueOf(item.getLow24h()));
                                            msItem.setVolume(Double.valueOf(item.getQuoteVolume()));
                                            msItem.setLast(Double.valueOf(item.getLastPr()));
                                            msItem.setBaseVolume(Double.valueOf(item.getBaseVolume()));
                                            msItem.setTimestamp("");
                                            msItem.setTradingMarket(infoItem.getTradingMarket());
                                            msItem.setOpenBuyOrders(0);
                                            msItem.setOpenSellOrders(0);
                                            msItem.setPrevDay(FormatUtils.parseDoubleSafe(item.getOpen24h()));
                                            msItem.setCreated("");
                                            msItem.setCurrency(infoItem.getMarket());
                                            msItem.setCurrencyLong(infoItem.getMarket());
                                            msItem.setTradingMarket(infoItem.getTradingMarket());
                                            msItem.setSymbol(symbol);

                                            msItem.setFiatValue(0.0);

                                            // The ratio is scaled to percent: 0.0125 becomes 1.25.
                                            // The futures paths and the filtered spot path read
                                            // changeUtc24h, while the unfiltered spot path below
                                            // reads change24h.
                                            msItem.setPriceIncrement(FormatUtils.parseDoubleSafe(item.getChangeUtc24h()) * 100.0);



                                            msItem.setPriceMaxDecimals(infoItem.getAllowedPriceDecimals());


                                            _out.add(msItem);
                                            // Stats are pushed per ticker under the symbol and the
                                            // requested market. Only tickers that made it into the
                                            // output list are recorded.
                                            MarketStatsStore.updateLastPrice(msItem.getSymbol(), msItem.getLast(), thisMarket);
                                            MarketStatsStore.updatePriceChange(msItem.getSymbol(), msItem.getPriceIncrement(), thisMarket);

                                        } catch (Exception e) {
                                        }


                                    }
                                    OrdersRepository.getOrderMap(OrdersRepository.this).put(market, _out);

                                    subscriber.onNext(new Pair<>(_out, null));
                                    subscriber.onCompleted();

                                } else {
                                    subscriber.onError(null);
                                }

                            }
                        });
                    }

                    // Futures handling ends here, so the spot request below is never made for a
                    // futures market type.
                    return;
                }



                // The spot branch ignores the market value for the request and always fetches
                // every spot ticker. Filtering happens only through the exchange info lookup
                // below.
                Observable<BTGMarketSummariesResponse> responseObservable = getApi().getBitgetMarketSummaries("https://api.bitget.com/api/v2/spot/market/tickers");

                if (responseObservable == null) {

                    subscriber.onError(null);
                } else {
                    responseObservable.subscribe(new Subscriber<BTGMarketSummariesResponse>() {
                                                     @Override
                                                     public void onCompleted() {

                                                     }

                                                     @Override
                                                     public void onError(Throwable e) {

                                                         subscriber.onError(e);
                                                     }

                                                     @Override
                                                     public void onNext(BTGMarketSummariesResponse response) {

                                                         if (response != null && response.isSuccess() && response.getData() != null) {
                                                             ArrayList<MarketSummaryItem> _out = new ArrayList<MarketSummaryItem>();

                                                             String thisMarket = market;


                                                             for (BTGMarketSummariesResponse.TickerResponseObject item : response.getData()) {
                                                                 try {

                                                                     MarketSummaryItem msItem = new MarketSummaryItem();

                                                                     String symbol = item.getSymbol();
                                                                     String base = "";
                                                                     String quote = "";

                                                                     // Split the symbol into base and quote
                                                                     String[] parts = symbol.split("-");
                                                                     if (parts.length == 2) {
                                                                         base = parts[0];
                                                                         quote = parts[1];
                                                                     }


                                                                     msItem.setHigh(Double.valueOf(item.getHigh24h()));
                                                                     msItem.setLow(Double.valueOf(item.getLow24h()));
                                                                     msItem.setVolume(Double.valueOf(item.getQuoteVolume()));
                                                                     msItem.setLast(Double.valueOf(item.getLastPr()));
                                                                     msItem.setBaseVolume(Double.valueOf(item.getBaseVolume()));
                                                                     msItem.setTimestamp("");
                                                                     // Spot items carry bid and ask. The futures branch
                                                                     // of loadMarketSummaries leaves them unset.
                                                                     msItem.setBid(Double.valueOf(item.getBidPr()));
                                                                     msItem.setAsk(Double.valueOf(item.getAskPr()));
                                                                     msItem.setOpenBuyOrders(0);
                                                                     msItem.setOpenSellOrders(0);
                                                                     msItem.setPrevDay(Double.valueOf(item.getOpen()));
                                                                     msItem.setCreated("");

                                                                     msItem.setSymbol(symbol);
                                                                     msItem.setFiatValue(0.0);
                                                                     // This reads change24h, not changeUtc24h, and uses
                                                                     // Double.valueOf, so a missing value drops the
                                                                     // ticker here.
                                                                     msItem.setPriceIncrement(Double.valueOf(item.getChange24h()) * 100.0);

                                                                     // ---------- Attach ExchangeInfoItem ----------
                                                                     ExchangeInfoItem infoItem = OrdersRepository.findExchangeInfo(
                                                                             OrdersRepository.this,
                                                                             item.getSymbol(),
                                                                             "EXCHANGE"
                                                                     );

                                                                     msItem.setInfoItem(infoItem);

                                                                     if (infoItem != null) {
                                                                         msItem.setTradingMarket(infoItem.getTradingMarket());
                                                                         msItem.setMarketName(infoItem.getMarket());
                                                                         msItem.setCurrency(infoItem.getMarket());
                                                                         msItem.setCurrencyLong(infoItem.getMarket());
                                                                         msItem.setPriceMaxDecimals(infoItem.getAllowedPriceDecimals());
                                                                     }


                                                                     // An item is emitted and recorded in
                                                                     // MarketStatsStore only when exchange info was
                                                                     // found. An item whose info is null is built and
                                                                     // then discarded, so the cache never holds one.
                                                                     if (infoItem != null) {
                                                                         _out.add(msItem);


                                                                         MarketStatsStore.updateLastPrice(msItem.getSymbol(), msItem.getLast(), thisMarket);
                                                                         MarketStatsStore.updatePriceChange(msItem.getSymbol(), msItem.getPriceIncrement(), thisMarket);

                                                                     }
                                                                 } catch (Exception e) {
                                                                     // ignore
                                                                 }


                                                             }

                                                             // The cache key is the caller's market value, but
                                                             // the spot list was matched against "EXCHANGE".
                                                             // Every non-futures market value therefore caches
                                                             // the same kind of spot list. A put replaces any
                                                             // earlier list for that key, so tickers dropped by
                                                             // parse errors are missing until the next fetch.
                                                             OrdersRepository.getOrderMap(OrdersRepository.this).put(market, _out);

                                                             subscriber.onNext(new Pair<>(_out, null));
                                                             subscriber.onCompleted();
                                                         } else {
                                                             subscriber.onError(null);
                                                         }

                                                     }
                                                 }
                    );
                }


            }
        });

    }

    /**
     * Unlike loadMarketSummaries, this neither reads nor writes the cache, does not update
     * MarketStatsStore and does not run the connect check. A null or empty target keeps every
     * trading market. Otherwise only tickers whose exchange info trading market equals target
     * (ignoring case) are kept.
     */
    public Observable<Pair<ArrayList<MarketSummaryItem>, ArrayList<FavoriteItem>>> loadFilteredMarketSummaries(final String target,final String marketType) {



        return Observable.create(new Observable.OnSubscribe<Pair<ArrayList<MarketSummaryItem>, ArrayList<FavoriteItem>>>() {
            @Override
            public void call(final Subscriber<? super Pair<ArrayList<MarketSummaryItem>, ArrayList<FavoriteItem>>> subscriber) {


                // Fall back to the market type stored in the settings
                String market = marketType != null && !marketType.isEmpty()
                        ? marketType
                        : AppSettings.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getTradingMode();


                if (FormatUtils.isFuturesType(market)) {

                    String urlFutures ="https://api.bitget.com/api/v2/mix/market/tickers?productType=" + (market.equalsIgnoreCase("FUT_USDC") ? "USDC-FUTURES" : "USDT-FUTURES");


                    Observable<BTGMarketFuturesSummariesResponse> responseObservable = getApi().getBitgetFuturesMarketSummaries(urlFutures);

                    if (responseObservable == null) {

                        subscriber.onError(null);
                    }  else {
                        responseObservable.subscribe(new Subscriber<BTGMarketFuturesSummariesResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                                subscriber.onError(e);
                            }

                            @Override
                            public void onNext(BTGMarketFuturesSummariesResponse response) {

                                if (response != null && response.isSuccess() && response.getData() != null) {
                                    ArrayList<MarketSummaryItem> out = new ArrayList<MarketSummaryItem>();


                                    for (BTGMarketFuturesSummariesResponse.TickerResponseObject item : response.getData()) {

                                        ExchangeInfoItem infoItem = OrdersRepository.findExchangeInfo(OrdersRepository.this, item.getSymbol(), market);

                                        if(null == infoItem)
                                            continue;

                                        MarketSummaryItem msItem = new MarketSummaryItem();

                                        String symbol = item.getSymbol();
                                        String marketName = infoItem.getMarket();

                                        try {

                                            // The continue runs inside the try but still advances
                                            // the enclosing for loop, so a filtered ticker is
                                            // skipped without reaching the catch.
                                            if (!FormatUtils.isNullOrEmpty(target) && !target.equalsIgnoreCase(infoItem.getTradingMarket())) {
                                                continue;
                                            }

                                            msItem.setMarketName(marketName);
                                            msItem.setHigh(Double.valueOf(item.getHigh24h()));
                                            msItem.setLow(Double.valueOf(item.getLow24h()));
                                            msItem.setLast(Double.valueOf(item.getLastPr()));
                                            msItem.setBaseVolume(Double.valueOf(item.getQuoteVolume()));
                                            msItem.setTimestamp("");
                                            msItem.setBid(Double.valueOf(item.getBidPr()));
                                            msItem.setAsk(Double.valueOf(item.getAskPr()));
                                            msItem.setOpenBuyOrders(0);
                                            msItem.setOpenSellOrders(0);
                                            msItem.setPrevDay(FormatUtils.parseDoubleSafe(item.getOpen24h()));
                                            msItem.setCreated("");
                                            msItem.setCurrency(marketName);
                                            msItem.setTradingMarket(target);
                                            msItem.setSymbol(symbol);
                                            msItem.setInfoItem(infoItem);

                                            // The long name comes from a CurrenciesRepository
                                            // lookup by market name. loadMarketSummaries stores
                                            // the raw market name in the same field instead.
                                            msItem.setCurrencyLong(CurrenciesRepository.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getCurrencyName(marketName));
                                            msItem.setFiatValue(0.0);

                                            msItem.setPriceIncrement(FormatUtils.parseDoubleSafe(item.getChangeUtc24h()) * 100.0);
                                            msItem.setPriceMaxDecimals(infoItem.getAllowedPriceDecimals());


                                                // Only items with a last price above zero are kept.
                                                // A price of 0 or below is dropped, and so is "NaN":
                                                // Double.valueOf accepts it, but NaN > 0.0 is false.
                                                if (msItem.getLast() > 0.0) {
                                                    out.add(msItem);
                                                }

                                        } catch (Exception e) {
                                            // ignore
                                        }


                                    }


                                    subscriber.onNext(new Pair<>(out, null));
                                    subscriber.onCompleted();

                                } else {
                                    subscriber.onError(null);
                                }

                            }
                        });
                    }

                    return;
                }



                Observable<BTGMarketSummariesResponse> responseObservable = getApi().getBitgetMarketSummaries("https://api.bitget.com/api/v2/spot/market/tickers");

                if (responseObservable == null) {

                    subscriber.onError(null);
                } else {

                    responseObservable.subscribe(new Subscriber<BTGMarketSummariesResponse>() {
                                                     @Override
                                                     public void onCompleted() {

                                                     }

                                                     @Override
                                                     public void onError(Throwable e) {

                                                         subscriber.onError(e);
                                                     }

                                                     @Override
                                                     public void onNext(BTGMarketSummariesResponse response) {

                                                         if (response != null && response.isSuccess() && response.getData() != null) {
                                                             ArrayList<MarketSummaryItem> out = new ArrayList<MarketSummaryItem>();


                                                             for (BTGMarketSummariesResponse.TickerResponseObject item : response.getData()) {

                                                                 ExchangeInfoItem infoItem = getExchangeInfo(item.getSymbol(), market);


                                                                 if(null == infoItem)
                                                                     continue;


                                                                 MarketSummaryItem msItem = new MarketSummaryItem();

                                                                 String symbol = item.getSymbol();
                                                                 String marketName = infoItem.getMarket();

                                                                 try {

                                                                     // Keep only the requested trading market
                                                                     if (!FormatUtils.isNullOrEmpty(target) && !target.equalsIgnoreCase(infoItem.getTradingMarket())) {
                                                                         continue;
                                                                     }

                                                                     msItem.setMarketName(infoItem.getMarket());
                                                                     msItem.setHigh(Double.valueOf(item.getHigh24h()));
                                                                     msItem.setLow(Double.valueOf(item.getLow24h()));
                                                                     msItem.setLast(Double.valueOf(item.getLastPr()));
                                                                     msItem.setBaseVolume(Double.valueOf(item.getQuoteVolume()));
                                                                     msItem.setTimestamp("");
                                                                     msItem.setBid(Double.valueOf(item.getBidPr()));
                                                                     msItem.setAsk(Double.valueOf(item.getAskPr()));
                                                                     msItem.setOpenBuyOrders(0);
                                                                     msItem.setOpenSellOrders(0);
                                                                     msItem.setPriceIncrement(FormatUtils.parseDoubleSafe(item.getChangeUtc24h()) * 100.0);
                                                                     msItem.setCreated("");
                                                                     msItem.setCurrency(marketName);
                                                                     msItem.setTradingMarket(target);
                                                                     msItem.setSymbol(symbol);
                                                                     msItem.setInfoItem(infoItem);

                                                                     msItem.setCurrencyLong(CurrenciesRepository.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getCurrencyName(marketName));
                                                                     msItem.setFiatValue(0.0);

                                                                     msItem.setPriceIncrement(FormatUtils.parseDoubleSafe(item.getChangeUtc24h()) * 100.0);

                                                                     msItem.setPriceMaxDecimals(infoItem.getAllowedPriceDecimals());


                                                                         if (msItem.getLast() > 0.0) {
                                                                             out.add(msItem);
                                                                         }

                                                                 } catch (Exception e) {
                                                                     // ignore
                                                                 }


                                                             }


                                                             // The filtered list is emitted only and never
                                                             // stored, so a later cached loadMarketSummaries call
                                                             // cannot serve it.
                                                             subscriber.onNext(new Pair<>(out, null));
                                                             subscriber.onCompleted();

                                                         } else {
                                                             subscriber.onError(null);
                                                         }

                                                     }
                                                 }
                    );
                }

            }
        });

    }


    public void watchOrderState(final String market, final String currency, final String profileID, OrderStateListener watchListener) {

    }


    /**
     * True only when the map exists and holds at least one entry.
     */
    public boolean hasTickers() {
        return tickers != null && !tickers.isEmpty();
    }


    public ArrayList getMarkets(String market) {
        return getMarketItems(market, "");
    }


    public Observable fetchTradeHistory(final String exchange, final String uuid) {

        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {

            }
        });
    }


}
