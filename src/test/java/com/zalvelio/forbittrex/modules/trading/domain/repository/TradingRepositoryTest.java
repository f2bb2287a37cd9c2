/*
 * Runs TradingRepository's suspend REST calls and WebSocketRepository's streams, both taken from
 * TradingRepository2, against the server ExchangeServer starts once for the class. Each test
 * starts from new AppSettings, TradingRepository2 and OrdersRepository singletons, which are
 * cleared by reflection and rebuilt in setUp with the server address and a key set, then cleared
 * again afterwards. Java calls the suspend functions through run, which blocks on runBlocking, and
 * value or errorCode then insist on a Success or a Failure. Stream tests register no-op callback
 * adapters with one method overridden, wait on a latch for up to 10 s, and reset the sockets in
 * finally.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.Online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvelio.forbittrex.modules.common.domain.model.Resource;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlineItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlinesList;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradeValueItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarkInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalancesItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketParametersItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCancelOrderRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCheckAPICredentialsRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTKlinesRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarginModeType;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarketBalancesRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarketParametersItemRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderBookRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTicker24hRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateLeverageRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateMarginModeRequest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.util.AppConstants;
import callbacks.MarketCallback;
import callbacks.TradeCallback;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import settings.AppSettings;
import stubs.exchange.ExchangeServer;

/**
 * The trading jobs of TradingRepository (REST) and WebSocketRepository (public and private
 * streams), as TradingRepository2 builds them, against the exchange stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TradingRepositoryTest {

    /**
     * The key written into settings, also sent as ACCESS-KEY when a test reads the exchange's
     * margin mode directly.
     */
    private static final String KEY = "bg_standin_key_0001";
    /**
     * Address from ExchangeServer.start, set as the server address in every setUp.
     */
    private static String server;

    /**
     * The running test's fresh settings, kept so that a test can change the key or passphrase
     * after setUp.
     */
    private AppSettings settings;
    private TradingRepository repository;

    @BeforeClass
    public static void startExchange() {
        server = ExchangeServer.start();
    }

    @AfterClass
    public static void stopExchange() {
        ExchangeServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing first makes the getInstance calls below build new objects rather than return
        // ones an earlier test left with other keys.
        clearSingleton(AppSettings.class);
        clearSingleton(TradingRepository2.class);
        clearSingleton(OrdersRepository.class);
        settings = AppSettings.getInstance(context);
        settings.setServerAddress(server);
        Online.connect();
        // The key, secret and passphrase are stored under 1, and the tests read them back through
        // getApiCredentials or through the repositories.
        settings.setApiKey(KEY, 1, false);
        settings.setApiSecret("standin-secret-0001", 1, false);
        settings.setPassphrase("standinpass", 1, false);
        // Creating OrdersRepository here means the instance the margin-mode test later fetches
        // with getInstance was built on this test's settings.
        OrdersRepository.getInstance(context);
        repository = TradingRepository2.getInstance(context).getTradingRepository();
    }

    /** The next test class starts from fresh settings and repositories, not from this one's keys. */
    @After
    public void tearDown() throws Exception {
        clearSingleton(AppSettings.class);
        clearSingleton(TradingRepository2.class);
        clearSingleton(OrdersRepository.class);
    }

    /**
     * Sets the static field named instance of the given class to null by reflection. setAccessible
     * opens it even when private, and a class without such a field makes getDeclaredField throw
     * NoSuchFieldException, failing the test.
     */
    private static void clearSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Builds an ExchangeInfoItem for a pair by hand. The base coin also serves as its market and
     * the quote coin as its trading market, and mode selects spot ("EXCHANGE") or futures
     * ("FUTURES").
     */
    private static ExchangeInfoItem market(String symbol, String base, String quote, String mode) {
        ExchangeInfoItem item = new ExchangeInfoItem();
        item.setBaseCurrency(base);
        item.setQuoteCurrency(quote);
        item.setSymbol(symbol);
        item.setMarket(base);
        item.setTradingMarket(quote);
        item.setTradingMode(mode);
        return item;
    }

    /**
     * Calls a Kotlin suspend function from Java. runBlocking starts a coroutine in an empty
     * context and blocks the test thread until it ends. The lambda receives that coroutine's
     * Continuation c, which each repository call takes as its last argument.
     */
    private static <T> T run(Function2<CoroutineScope, Continuation<? super T>, Object> call) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, call);
    }

    @SuppressWarnings("unchecked")
    private static <T> T value(Resource<?> resource) {
        assertTrue("expected a success, got " + (resource instanceof Resource.Failure
                ? ((Resource.Failure) resource).getGenericError().getCode() + " " + ((Resource.Failure) resource).getGenericError().getMessage()
                : resource), resource instanceof Resource.Success);
        return ((Resource.Success<T>) resource).getValue();
    }

    /**
     * Asserts a Failure and returns the code of its GenericError, for tests that expect a refusal.
     */
    private static String errorCode(Resource<?> resource) {
        assertTrue("expected a failure, got " + resource, resource instanceof Resource.Failure);
        return ((Resource.Failure) resource).getGenericError().getCode();
    }

    @Test
    public void marketDataOfASpotMarket() throws Exception {
        // Spot BTCUSDT serves the ticker and the klines. The book is read for futures BTCUSDT and
        // for spot ETHUSDT, so both kinds of market are covered.
        ExchangeInfoItem btc = market("BTCUSDT", "BTC", "USDT", "EXCHANGE");

        KTTicker24hItem ticker = value(run((s, c) -> repository.getTicker24h(new KTTicker24hRequest(btc), c)));
        KTOrderBookItem book = value(run((s, c) -> repository.getOrderBook(
                new KTOrderBookRequest(market("BTCUSDT", "BTC", "USDT", "FUTURES")), c)));
        KTOrderBookItem spotBook = value(run((s, c) -> repository.getOrderBook(
                new KTOrderBookRequest(market("ETHUSDT", "ETH", "USDT", "EXCHANGE")), c)));
        KTKlinesList klines = value(run((s, c) ->
                repository.getKlines(new KTKlinesRequest(btc, AppConstants.KlineInterval.M1), c)));

        // The range holds for the server's data and shows the last price was parsed as a number.
        assertTrue(ticker.getLastPrice() > 60000 && ticker.getLastPrice() < 70000);
        assertFalse(book.getDataAsks().isEmpty());
        assertFalse(book.getDataBids().isEmpty());
        // The last bid key may not exceed the first ask key, so neither book is crossed; the keys
        // are strings, hence the parse.
        assertTrue(Double.parseDouble(spotBook.getDataBids().lastKey()) <= Double.parseDouble(spotBook.getDataAsks().firstKey()));
        assertTrue(Double.parseDouble(book.getDataBids().lastKey()) <= Double.parseDouble(book.getDataAsks().firstKey()));
        assertFalse(klines.getItems().isEmpty());
    }

    @Test
    public void balancesNeedStoredKeys() throws Exception {
        ExchangeInfoItem btc = market("BTCUSDT", "BTC", "USDT", "EXCHANGE");

        // With the stored keys, the spot market's main balance must have something available; when
        // it does not, the message prints the main and base balances.
        KTMarketBalancesItem balances = value(run((s, c) ->
                repository.getMarketBalances(new KTMarketBalancesRequest(btc), true, c)));
        assertNotNull(balances.getMain());
        assertTrue(balances.getMain().getSymbol() + " " + balances.getMain().getAvailable() + " / " + (balances.getBase() == null ? null : balances.getBase().getSymbol() + " " + balances.getBase().getAvailable()), balances.getMain().getAvailable() > 0);

        // Emptying the stored key makes the same call end in ERROR_CODE_1002.
        settings.setApiKey("", 1, false);
        Resource<?> refused = run((s, c) -> repository.getMarketBalances(new KTMarketBalancesRequest(btc), true, c));
        assertEquals("ERROR_CODE_1002", errorCode(refused));
    }

    @Test
    public void limitOrderIsPlacedListedAndCancelled() throws Exception {
        ExchangeInfoItem btc = market("BTCUSDT", "BTC", "USDT", "EXCHANGE");
        // A buy of 0.001 at 50000, priced below the 60000 to 70000 ticker range asserted
        // elsewhere, so that it stays open to be listed and cancelled.
        KTOrderRequest order = new KTOrderRequest(btc, new KTOrderSide(AppConstants.OrderSideValue.BUY),
                new KTOrderType(AppConstants.OrderTypeValue.LIMIT));
        order.setPrice("50000");
        order.setSize("0.001");

        // placeOrder answers with a list; this one request gives exactly one order, whose ID is
        // used to find it again.
        ArrayList<KTOrderDetailItem> placed = value(run((s, c) -> repository.placeOrder(order, c)));
        assertEquals(1, placed.size());
        String orderId = placed.get(0).getOrderId();

        ArrayList<KTOrderDetailItem> open = value(run((s, c) -> repository.getOpenOrders(new KTOpenOrdersRequest(btc, false), c)));
        KTOrderDetailItem listed = null;
        // The open orders may hold others, so the placed order is matched by its ID.
        for (KTOrderDetailItem item : open) {
            if (orderId.equals(item.getOrderId())) listed = item;
        }
        assertNotNull(listed);
        ArrayList<AppConstants.OrderDetailInfoType> rows = new ArrayList<>();
        // The detail rows start with STATUS, include a LIMIT row for this limit order, and end
        // with ORDER_IN_SESSION.
        for (KTOrderDetailInfoItem row : repository.buildOrderDetailInfo(listed)) rows.add(row.getType());
        assertEquals(AppConstants.OrderDetailInfoType.STATUS, rows.get(0));
        assertTrue(rows.contains(AppConstants.OrderDetailInfoType.LIMIT));
        assertEquals(AppConstants.OrderDetailInfoType.ORDER_IN_SESSION, rows.get(rows.size() - 1));

        // An effectively final copy, since listed is reassigned in the loop and the lambda cannot
        // capture it.
        KTOrderDetailItem toCancel = listed;
        value(run((s, c) -> repository.cancelOrder(new KTCancelOrderRequest(toCancel), c)));
        ArrayList<KTOrderDetailItem> after = value(run((s, c) -> repository.getOpenOrders(new KTOpenOrdersRequest(btc, false), c)));
        // After the cancel, no open order may carry the cancelled ID.
        for (KTOrderDetailItem item : after) {
            assertFalse(orderId.equals(item.getOrderId()));
        }
    }

    @Test
    public void futuresLeverageAndMarginModeAreSetOnTheMarket() throws Exception {
        ExchangeInfoItem perp = market("BTCUSDT", "BTC", "USDT", "FUTURES");

        // Sets leverage 20 and isolated margin on the BTCUSDT futures market; loadMarketParameters
        // must then report both.
        value(run((s, c) -> repository.updateLeverage(new KTUpdateLeverageRequest(perp, "20", true), c)));
        value(run((s, c) -> repository.updateMarginMode(
                new KTUpdateMarginModeRequest(perp, new KTMarginModeType(AppConstants.MarginMode.ISOLATED), ""), c)));
        KTMarketParametersItem parameters = value(run((s, c) ->
                repository.loadMarketParameters(new KTMarketParametersItemRequest(perp), c)));

        assertEquals(20.0, Double.parseDouble(parameters.getLeverage().getLeverage()), 0.0);
        assertEquals(AppConstants.MarginMode.ISOLATED, parameters.getMarginMode().getType());

        // OrdersRepository's call (market coin first, as buildSymbol takes it) changes one market's mode, emitting null
        // when the exchange took it; the others keep theirs
        OrdersRepository orders = OrdersRepository.getInstance(RuntimeEnvironment.getApplication());
        // ETH becomes isolated, and BTC, made isolated above, returns to cross. Reading both
        // markets back from the exchange shows that each call touched only its own market.
        assertEquals(null, orders.changeMarginMode("ISOLATED", "USDT", "ETH").toBlocking().first());
        assertEquals(null, orders.changeMarginMode("CROSS", "USDT", "BTC").toBlocking().first());
        assertEquals("isolated", marginModeOnTheExchange("ETHUSDT"));
        assertEquals("crossed", marginModeOnTheExchange("BTCUSDT"));
    }

    /**
     * Reads a market's margin mode straight from the exchange's futures account endpoint with
     * OkHttp, appending the path directly to the server address. A regex cuts the marginMode value
     * out of the body. If the body has no such field, replaceAll returns it whole and the caller's
     * equality check fails.
     */
    private static String marginModeOnTheExchange(String symbol) throws Exception {
        okhttp3.Request request = new okhttp3.Request.Builder().url(server + "api/v2/mix/account/account?productType=USDT-FUTURES&marginCoin=USDT&symbol="
                + symbol).header("ACCESS-KEY", KEY).header("ACCESS-PASSPHRASE", "standinpass").build();
        return new okhttp3.OkHttpClient().newCall(request).execute().body().string().replaceAll(".*\"marginMode\":\"([a-z]+)\".*", "$1");
    }

    @Test
    public void readOnlyModeRefusesOrders() throws Exception {
        // commit writes the read_only flag synchronously, so it is stored before placeOrder runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putBoolean("read_only", true).commit();
        ExchangeInfoItem btc = market("BTCUSDT", "BTC", "USDT", "EXCHANGE");
        KTOrderRequest order = new KTOrderRequest(btc, new KTOrderSide(AppConstants.OrderSideValue.BUY),
                new KTOrderType(AppConstants.OrderTypeValue.MARKET));
        // A market order carries only a size; in read-only mode placeOrder must end in
        // ERROR_CODE_6000.
        order.setSize("0.001");

        assertEquals("ERROR_CODE_6000", errorCode(run((s, c) -> repository.placeOrder(order, c))));
    }

    @Test
    public void apiKeyCheckGivesPermissionsOrTheExchangeError() throws Exception {
        KTCheckAPICredentialsRequest good = new KTCheckAPICredentialsRequest();
        // The credentials come from the settings through getApiCredentials, so the check uses
        // exactly what setUp stored.
        good.setCredentials(repository.getApiCredentials("EXCHANGE"));
        // A working key gives permissions that include spot trading; the error message is printed
        // if that permission is missing.
        KTAPIPermissionsItem granted = value(run((s, c) -> repository.checkApiCredentials(good, c)));
        assertTrue(granted.getErrorMessage(), granted.getPermissions().contains(AppConstants.ApiPermission.SPOT_TRADING));

        // With a wrong passphrase the check still ends in a Success, and the exchange's refusal
        // comes back as a non-empty error message on the item.
        settings.setPassphrase("wrong", 1, false);
        KTCheckAPICredentialsRequest bad = new KTCheckAPICredentialsRequest();
        bad.setCredentials(repository.getApiCredentials("EXCHANGE"));
        KTAPIPermissionsItem refused = value(run((s, c) -> repository.checkApiCredentials(bad, c)));
        assertFalse(refused.getErrorMessage() == null || refused.getErrorMessage().isEmpty());
    }

    @Test
    public void rateLimitGateCarriesTheSecondsLeft() {
        // A limit 30 s ahead makes getRateLimitError return ERROR_CODE_0003; once the limit is
        // cleared it returns null.
        settings.setRateLimitUntil(System.currentTimeMillis() + 30_000);
        assertEquals("ERROR_CODE_0003", TradingRepository.Companion.getRateLimitError().getCode());
        settings.clearRateLimitUntil();
        assertEquals(null, TradingRepository.Companion.getRateLimitError());
    }

    @Test
    public void publicStreamPushesTheTicker() throws Exception {
        ExchangeInfoItem btc = market("BTCUSDT", "BTC", "USDT", "EXCHANGE");
        // This is the WebSocketRepository that TradingRepository2 holds; reset runs in finally so
        // it happens even when the wait fails.
        WebSocketRepository sockets = TradingRepository2.getInstance(RuntimeEnvironment.getApplication()).getWebSocketRepository();
        CountDownLatch ticker = new CountDownLatch(1);
        // A one-slot array lets the anonymous callback hand its item back. countDown happens
        // before await returns, so the test thread sees the write.
        KTTicker24hItem[] seen = new KTTicker24hItem[1];
        sockets.addMarketCallback(new MarketAdapter() {
            @Override
            public void onTicker24h(KTTicker24hItem item) {
                seen[0] = item;
                ticker.countDown();
            }
        });
        sockets.changeInfoItem(btc);
        sockets.startMarketWSUpdates(btc, "wss://ws.bitget.com/v2/ws/public");
        try {
            // Waits up to 10 s for the first ticker; a last price or a bid above zero counts as
            // real data.
            assertTrue(ticker.await(10, TimeUnit.SECONDS));
            assertTrue(seen[0].getLastPrice() > 0 || seen[0].getBid() > 0);
        } finally {
            sockets.reset();
        }
    }

    @Test
    public void privateStreamLogsInAndPushesBalances() throws Exception {
        WebSocketRepository sockets = TradingRepository2.getInstance(RuntimeEnvironment.getApplication()).getWebSocketRepository();
        CountDownLatch balance = new CountDownLatch(1);
        sockets.addTradeCallback(new TradeAdapter() {
            @Override
            public void onBalanceUpdated(KTMarketBalanceItem item) {
                balance.countDown();
            }
        });
        // The private stream starts for spot mode. The first balance push releases the latch, and
        // isModeReady must then hold for that mode.
        sockets.startTradingModeWS("EXCHANGE", "wss://ws.bitget.com/v2/ws/private");
        try {
            assertTrue(balance.await(10, TimeUnit.SECONDS));
            assertTrue(sockets.isModeReady("EXCHANGE"));
        } finally {
            sockets.reset();
        }
    }

    @Test
    public void privateStreamCountsWhatARestingOrderHolds() throws Exception {
        ExchangeInfoItem btc = market("BTCUSDT", "BTC", "USDT", "EXCHANGE");
        KTOrderRequest resting = new KTOrderRequest(btc, new KTOrderSide(AppConstants.OrderSideValue.BUY),
                new KTOrderType(AppConstants.OrderTypeValue.LIMIT));
        resting.setPrice("50000");
        resting.setSize("0.001");
        // The resting buy holds 50000 × 0.001 = 50 USDT and is placed before the stream starts, so
        // the first pushed USDT balance can include it.
        ArrayList<KTOrderDetailItem> placed = value(run((s, c) -> repository.placeOrder(resting, c)));
        WebSocketRepository sockets = TradingRepository2.getInstance(RuntimeEnvironment.getApplication()).getWebSocketRepository();
        CountDownLatch balance = new CountDownLatch(1);
        double[] usdtLocked = new double[1];
        sockets.addTradeCallback(new TradeAdapter() {
            @Override
            public void onBalanceUpdated(KTMarketBalanceItem item) {
                // Only a USDT balance releases the latch; pushes for other coins are ignored.
                if ("USDT".equals(item.getSymbol())) {
                    usdtLocked[0] = item.getLocked();
                    balance.countDown();
                }
            }
        });
        sockets.startTradingModeWS("EXCHANGE", "wss://ws.bitget.com/v2/ws/private");
        try {
            assertTrue(balance.await(10, TimeUnit.SECONDS));
            assertTrue("locked " + usdtLocked[0], usdtLocked[0] >= 50); // the 50 USDT the resting buy holds
        } finally {
            sockets.reset();
            // The order is also cancelled in finally, so it does not stay open for later tests.
            value(run((s, c) -> repository.cancelOrder(new KTCancelOrderRequest(placed.get(0)), c)));
        }
    }

    /**
     * Empty implementations of every MarketCallback method, so a test overrides only the one it
     * waits on.
     */
    private static class MarketAdapter implements MarketCallback {
        @Override public void onLastTrade(KTLastTradeValueItem item) { }
        @Override public void onTicker24h(KTTicker24hItem item) { }
        @Override public void onTickerPrice(KTTicker24hItem item) { }
        @Override public void onTickerVolume(KTTicker24hItem item) { }
        @Override public void onMarkInfo(KTMarkInfoItem item) { }
        @Override public void onKline(KTKlineItem item) { }
        @Override public void onOrderBook(KTOrderBookItem item) { }
        @Override public void onBooksUpdate(KTOrderBookItem item) { }
        @Override public void onConnectionState(boolean connected) { }
    }

    /**
     * Empty implementations of every TradeCallback method, so a test overrides only the update it
     * waits on.
     */
    private static class TradeAdapter implements TradeCallback {
        @Override public void onBalanceUpdated(KTMarketBalanceItem balance) { }
        @Override public void onPositionUpdated(KTPositionInfoItem position) { }
        @Override public void onModeChanged(String mode, boolean connected) { }
        @Override public void onOrderPending(KTOrderDetailItem order) { }
        @Override public void onOrderOpen(KTOrderDetailItem order) { }
        @Override public void onOrderFilled(KTOrderDetailItem order) { }
        @Override public void onOrderDetail(KTOrderDetailItem order) { }
        @Override public void onOrderExpired(KTOrderDetailItem order) { }
    }
}
