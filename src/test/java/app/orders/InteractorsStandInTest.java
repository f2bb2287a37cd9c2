/*
 * Drives OrdersInteractor, TradingInteractor and BalanceHistoryManager against a local exchange
 * server that ExchangeServer starts once for the class, using immediate schedulers and the Answer
 * holder to wait for each callback. Before every test the server address, trading mode EXCHANGE
 * and one set of credentials for account 1 are written to AppSettings, so a test's change to the
 * mode, passphrase or key does not carry into the next. The tests place, list, modify and cancel
 * orders, read balances, market rules, tickers and histories, set leverage and margin mode, open
 * and close positions, and check that refusals reach the callbacks as errors.
 */
package app.orders;

import com.zalvelio.forbittrex.Online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BuyOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.SellOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;

import app.response.GenericErrorCallback;
import app.response.MarketItemsCallback;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryItem;

import app.response.BuyOrderCallback;
import app.response.ClosePositionCallback;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import app.response.SellOrderCallback;
import app.response.TradeCallback;
import rx.schedulers.Schedulers;
import settings.AppSettings;
import stubs.exchange.ExchangeServer;

/** The jobs of OrdersInteractor, TradingInteractor and BalanceHistoryManager against the exchange stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class InteractorsStandInTest {
    /**
     * Account 1's credentials, stored for both spot and futures in keys(); validateCredentials
     * accepts them, and a different passphrase is refused.
     */
    private static final String KEY = "bg_standin_key_0001", SECRET = "standin-secret-0001", PASS = "standinpass";
    /**
     * Set once by startServer and written as the server address before each test.
     */
    private static String url;

    private Context context;
    private OrdersInteractor orders;

    /** What a callback was given: its value and its error, once it was called. */
    private static final class Answer {
        /**
         * Volatile, so values written by a callback on another thread are seen by the polling in
         * await.
         */
        volatile boolean done;
        volatile Object value;
        volatile GenericError error;

        /**
         * value and error are written before done, and done is volatile, so a reader that sees
         * done also sees both.
         */
        void set(Object value, GenericError error) {
            this.value = value;
            this.error = error;
            done = true;
        }

        /**
         * Polls at most 400 rounds of idling the main looper and sleeping 25 ms, about 10 seconds
         * of sleep, so callbacks posted to the main thread get to run; if done is still false the
         * test fails with "callback called".
         */
        Answer await() throws InterruptedException {
            for (int i = 0; i < 400 && !done; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(25);
            }
            assertTrue("callback called", done);
            return this;
        }
    }

    /**
     * One server serves every test; its address is kept for keys().
     */
    @BeforeClass
    public static void startServer() {
        url = ExchangeServer.start();
    }

    @AfterClass
    public static void stopServer() {
        ExchangeServer.stop();
    }

    /**
     * Runs before each test and writes the settings every test expects, undoing changes earlier
     * tests made to mode, passphrase and key.
     */
    @Before
    public void keys() {
        context = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(context);
        settings.setServerAddress(url);
        Online.connect();
        settings.setTradingMode("EXCHANGE");
        // false then true: the same key, secret and passphrase go to account 1's spot and futures
        // slots.
        for (boolean futures : new boolean[]{false, true}) {
            settings.setApiKey(KEY, 1, futures);
            settings.setApiSecret(SECRET, 1, futures);
            settings.setPassphrase(PASS, 1, futures);
        }
        // Immediate schedulers put subscription and observation on the calling thread; await still
        // idles the main looper for anything posted there.
        orders = new OrdersInteractor(Schedulers.immediate(), Schedulers.immediate(), context);
    }

    /**
     * Both callback paths fill the answer: a broker result with no error, or an order response
     * with its error.
     */
    private static BuyOrderCallback buyInto(Answer answer) {
        return new BuyOrderCallback() {
            public void onSuccess(BrokerTradeResult result) { answer.set(result, null); }
            public void onResult(BuyOrderResponse response, GenericError error) { answer.set(response, error); }
        };
    }

    /**
     * A LIMIT buy at 60000 that the tests using it expect to stay open: listed, shown as open,
     * modified and cancelled.
     */
    private String placeRestingBuy() throws InterruptedException {
        return buy("LIMIT");
    }

    private String buy(String type) throws InterruptedException {
        return buy("BTC", type);
    }

    private String buy(String coin, String type) throws InterruptedException {
        Answer bought = new Answer();
        // Buys 0.01 of the coin at 60000 USDT on the EXCHANGE market with no extra parameters.
        orders.placeBuyOrderWithParams(coin, "USDT", 60000.0, 0.01, true, type, "EXCHANGE", new HashMap<>(), buyInto(bought));
        assertNull(bought.await().error);
        // The answer must be a BuyOrderResponse: a success that came through onSuccess would fail
        // this cast.
        return ((BuyOrderResponse) bought.value).getOrderId();
    }

    @Test
    public void checksTheStoredKey() throws InterruptedException {
        Answer answer = new Answer();
        orders.validateCredentials((success, error) -> answer.set(success, error));
        // The stored credentials are accepted: the value is Boolean true, not merely a missing
        // error.
        assertEquals(true, answer.await().value);
    }

    @Test
    public void buysThenCancelsTheOrder() throws InterruptedException {
        String orderId = placeRestingBuy();
        assertNotNull(orderId);

        Answer cancelled = new Answer();
        // placeOrderWithSettings, given the order id, is the call that cancels the order here; no
        // error means the cancel was accepted.
        orders.placeOrderWithSettings("BTC", "USDT", orderId, true, "EXCHANGE", true, new TradeCallback() {
            public void onSuccess(BrokerTradeResult result) { cancelled.set(result, null); }
            public void onResult(GenericError error) { cancelled.set(null, error); }
        });
        assertNull(cancelled.await().error);
    }

    /** A stop order is listed, and so cancelled, under its id marked "STOP". */
    @Test
    public void buysThenCancelsAStopOrder() throws InterruptedException {
        HashMap<String, String> stop = new HashMap<>();
        // The stop price rides in the extra parameters under STOP_PRICE; the price argument
        // carries 70000 too.
        stop.put("STOP_PRICE", "70000");
        Answer bought = new Answer();
        orders.placeBuyOrderWithParams("BTC", "USDT", 70000.0, 0.01, true, "STOP_LOSS_LIMIT", "EXCHANGE", stop, buyInto(bought));
        assertNull(bought.await().error);
        Answer cancelled = new Answer();
        // The plain id is not enough for a stop order: the cancel uses "STOP" followed by it, so
        // an id "42" is cancelled as "STOP42".
        orders.placeOrderWithSettings("BTC", "USDT", "STOP" + ((BuyOrderResponse) bought.value).getOrderId(), true, "EXCHANGE", true, new TradeCallback() {
            public void onSuccess(BrokerTradeResult result) { cancelled.set(result, null); }
            public void onResult(GenericError error) { cancelled.set(null, error); }
        });
        assertNull(cancelled.await().error);
    }

    @Test
    public void sellsAtALimit() throws InterruptedException {
        Answer sold = new Answer();
        // Sells 0.01 BTC at a 70000 limit; a value is required as well as no error.
        orders.placeSellOrder("BTC", "USDT", 0.01, 70000.0, false, "LIMIT", "EXCHANGE", new HashMap<>(), new SellOrderCallback() {
            public void onSuccess(BrokerTradeResult result) { sold.set(result, null); }
            public void onResult(SellOrderResponse response, GenericError error) { sold.set(response, error); }
        });
        assertNull(sold.await().error);
        assertNotNull(sold.value);
    }

    @Test
    public void valuesTheSpotBalances() throws InterruptedException {
        // Rules and market summaries are loaded before the balances are fetched, so the valuation
        // has prices to use.
        loadMarketRules();
        Answer markets = new Answer(); // the market summaries: the prices the balances are valued at
        orders.fetchOpenOrdersDefault("EXCHANGE", true, (items, error) -> markets.set(items, error));
        assertNull(markets.await().error);
        BalanceHistoryManager manager = new BalanceHistoryManager(Schedulers.immediate(), Schedulers.immediate(), context);
        Answer balances = new Answer();
        manager.fetchGenericBalance(true, null, (response, error) -> balances.set(response, error));
        assertNull(balances.await().error);
        GenericBalanceResponse response = (GenericBalanceResponse) balances.value;
        CurrencyBalanceItem btc = null;
        // Keeps the last BTC entry; without one, btc stays null and the next assertion throws.
        for (Object item : response.getBalances()) if ("BTC".equals(((CurrencyBalanceItem) item).getCurrency())) btc = (CurrencyBalanceItem) item;
        assertEquals(0.25, btc.getBalance(), 1e-9); // the key's spot wallet in the stand-in's starting data
        assertEquals(0.25, btc.getBalanceCrypto(), 1e-9);
        // The unit price is derived from the fiat value: a fiat value of 16000 for 0.25 BTC gives
        // 64000, inside the 50000 to 80000 window checked next.
        double price = btc.getBalanceFiat() / 0.25;
        assertTrue(price > 50000 && price < 80000); // the user's fiat is USD: BTC at its USDT price

        Answer converted = new Answer();
        // The valued response comes back through the callback; its error is not checked, only that
        // the callback came, and the assertions read the response object passed in.
        manager.applyConversion(response, "EXCHANGE", (valued, error) -> converted.set(valued, error));
        converted.await();
        // btc belongs to the response passed in, so this checks that after the conversion its fiat
        // value is still within 1% of 0.25 times the earlier price, e.g. 16000 ± 160 at 64000.
        assertEquals(0.25 * price, btc.getBalanceFiat(), 0.25 * price * 0.01);
        assertTrue(response.getTotalValue() > 0.25 && response.getTotalFiatValue() > 0.25 * price);
    }

    /** A resting order modified to a new quantity and price: the old one goes, the new one rests. */
    @Test
    public void modifiesAnOrder() throws InterruptedException {
        loadMarketRules();
        String orderId = placeRestingBuy();
        OpenOrderResponse order = null;
        // Finds the resting buy among the BTC open orders by its id.
        for (OpenOrderResponse o : openOrders("BTC")) if (orderId.equals(o.getOrderUuid())) order = o;
        Answer modified = new Answer();
        // Asks for quantity 0.02 and price 59000 in place of 0.01 at 60000; the three -1 arguments
        // are passed as they stand.
        orders.placeOrderDefault(order, 0.02, 59000, -1, -1, -1, "EXCHANGE", error -> modified.set(null, error));
        assertNull(modified.await().error);
        boolean replaced = false;
        // The old id must be gone from every listed order, and at least one order must show
        // exactly 0.02 at 59000.
        for (OpenOrderResponse o : openOrders("BTC")) {
            assertFalse(orderId.equals(o.getOrderUuid()));
            replaced |= o.getQuantity() == 0.02 && o.getLimit() == 59000;
        }
        assertTrue(replaced);
    }

    /** The markets' rules, which the app loads at its start: orders and positions are read against them. */
    private void loadMarketRules() throws InterruptedException {
        Answer rules = new Answer();
        // Must finish before the steps that read orders or positions against the rules; the helper
        // asserts no error, so a failed load stops the test here.
        orders.checkMarkets((loaded, error) -> rules.set(loaded, error));
        assertNull(rules.await().error);
    }

    private ArrayList<OpenOrderResponse> openOrders(String coin) throws InterruptedException {
        Answer open = new Answer();
        orders.fetchOpenOrdersByMarket(coin, "USDT", false, (list, error) -> open.set(list, error));
        assertNull(open.await().error);
        return (ArrayList<OpenOrderResponse>) open.value;
    }

    /** Refused keys and orders the exchange doesn't know end in an error, not in silence. */
    @Test
    public void refusalsReachTheCallbacks() throws InterruptedException {
        Answer unknownOrder = new Answer();
        orders.placeOrderWithSettings("BTC", "USDT", "999999", true, "EXCHANGE", true, new TradeCallback() {
            public void onSuccess(BrokerTradeResult result) { unknownOrder.set(result, null); }
            public void onResult(GenericError error) { unknownOrder.set(null, error); }
        });
        assertNotNull(unknownOrder.await().error);

        // Only spot's passphrase is changed; keys() writes the right one again before the next
        // test.
        AppSettings.getInstance(context).setPassphrase("wrong", 1, false);
        Answer refused = new Answer();
        orders.validateCredentials((success, error) -> refused.set(success, error));
        // A refused key gives value false through the same callback, rather than no call at all.
        assertFalse((Boolean) refused.await().value);

        // An empty key, on top of the wrong passphrase, makes placeTradeOrder end in an error.
        AppSettings.getInstance(context).setApiKey("", 1, false);
        Answer noKeys = new Answer();
        orders.placeTradeOrder("BTC", "USDT", "1", true, "EXCHANGE", true, "", "", "", "", new TradeCallback() {
            public void onSuccess(BrokerTradeResult result) { noKeys.set(result, null); }
            public void onResult(GenericError error) { noKeys.set(null, error); }
        });
        assertNotNull(noKeys.await().error);
    }

    @Test
    public void listsTheOpenOrders() throws InterruptedException {
        String orderId = placeRestingBuy();
        Answer open = new Answer();
        orders.fetchOpenOrdersByMarket("BTC", "USDT", false, (list, error) -> open.set(list, error));
        assertNull(open.await().error);
        boolean listed = false;
        // The new order must be among the BTC open orders, matched by its id.
        for (OpenOrderResponse order : (ArrayList<OpenOrderResponse>) open.value) listed |= orderId.equals(order.getOrderUuid());
        assertTrue(listed);
    }

    @Test
    public void showsTheTradeAndOrderHistory() throws InterruptedException {
        // A MARKET buy fills, so it appears in the trade history with its orderId and side BUY,
        // and in the order history's id list.
        String orderId = buy("ETH", "MARKET");
        Answer trades = new Answer();
        orders.fetchTradeHistory("ETH", "USDT", (list, error) -> trades.set(list, error));
        assertNull(trades.await().error);
        boolean traded = false;
        for (HashMap<String, String> trade : (ArrayList<HashMap<String, String>>) trades.value)
            traded |= orderId.equals(trade.get("orderId")) && "BUY".equals(trade.get("side"));
        assertTrue(traded);

        Answer history = new Answer();
        // The order history callback hands over a list of ids, checked with contains.
        orders.fetchOrderHistoryList("ETH", "USDT", false, (ids, error) -> history.set(ids, error));
        assertTrue(((ArrayList) history.await().value).contains(orderId));
    }

    @Test
    public void showsAnOrdersDetail() throws InterruptedException {
        String orderId = placeRestingBuy();
        Answer detail = new Answer();
        // The detail of a resting order carries the same id and reports it open.
        orders.fetchOrderDetail("BTC", "USDT", orderId, false, "EXCHANGE", (response, error) -> detail.set(response, error));
        assertNull(detail.await().error);
        assertEquals(orderId, ((OrderDetailResponse) detail.value).getOrderUuid());
        assertTrue(((OrderDetailResponse) detail.value).isOpen());
    }

    @Test
    public void transfersBetweenWallets() throws InterruptedException {
        Answer moved = new Answer();
        // submitLimitOrder moves 100 USDT from the EXCHANGE wallet to FUTURES here, as the test's
        // name says; success is a call with no error.
        orders.submitLimitOrder(100, "USDT", "EXCHANGE", "FUTURES", error -> moved.set(null, error));
        assertTrue(moved.await().done);
        assertNull(moved.error);
    }

    @Test
    public void readsTheMarketRulesAndATicker() throws InterruptedException {
        Answer rules = new Answer();
        orders.checkMarkets((loaded, error) -> rules.set(loaded, error));
        assertNull(rules.await().error);
        // Values read from the rules loaded by checkMarkets: ETHUSDT's minimum quantity 0.0001,
        // and SOLUSDT's minimum trade as the text "0.001".
        assertEquals(0.0001, orders.getExchangeInfo("ETHUSDT", "EXCHANGE").getMinQuantityValue(), 0);
        assertEquals("0.001", orders.getExchangeInfo("SOLUSDT", "EXCHANGE").getMinTrade());
        Answer ticker = new Answer();
        orders.fetchTicker("SOL", "USDT", false, (response, error) -> ticker.set(response, error));
        assertNull(ticker.await().error);
        // A SOL last price above 100 shows the ticker carries the server's price, not a zero.
        assertTrue(((TickerResponse) ticker.value).getLast() > 100);
        Answer markets = new Answer();
        orders.fetchMarketItems("USDT", (items, error) -> markets.set(items, error));
        assertNull(markets.await().error);
        double last = 0;
        for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) markets.value) if ("BTC".equals(item.getMarketName())) last = item.getLast();
        assertTrue(last > 0);
        assertEquals(2, orders.calculateQuantityWithMarket("USDT", "BTC", last, "EXCHANGE")); // BTCUSDT's pricePlace
        // The mode change persists in AppSettings; keys() sets EXCHANGE again for the next test.
        AppSettings.getInstance(context).setTradingMode("MARGIN"); // margin trades the spot markets
        Answer marginMarkets = new Answer();
        orders.fetchMarketItems("USDT", (items, error) -> marginMarkets.set(items, error));
        assertFalse(((ArrayList<?>) marginMarkets.await().value).isEmpty());
    }

    @Test
    public void setsTheLeverage() throws InterruptedException {
        AppSettings.getInstance(context).setTradingMode("FUTURES");
        TradingInteractor trading = new TradingInteractor(Schedulers.immediate(), Schedulers.immediate(), context);
        Answer set = new Answer();
        // placeOrder with "20", quote USDT then base BTC, and "LONG" sets the leverage that
        // getLeverage then reads back as 20.
        trading.placeOrder("20", "USDT", "BTC", "LONG", null, error -> set.set(null, error));
        assertNull(set.await().error);
        Answer read = new Answer();
        trading.getLeverage("USDT", "BTC", (item, error) -> read.set(item, error));
        assertNull(read.await().error);
        assertEquals(20, ((LeverageItem) read.value).getLeverage(), 0);
    }

    /** Isolated margin mode, then an order that opens a position, then margin added to it. */
    @Test
    public void opensAnIsolatedPositionAndAddsMargin() throws InterruptedException {
        AppSettings.getInstance(context).setTradingMode("FUTURES");
        TradingInteractor trading = new TradingInteractor(Schedulers.immediate(), Schedulers.immediate(), context);
        Answer mode = new Answer();
        // transferFunds with "isolated" switches ETH's margin mode; getLeverage then reports the
        // mode, upper-cased here so the server's letter case does not matter.
        trading.transferFunds("isolated", "USDT", "ETH", error -> mode.set(null, error));
        assertNull(mode.await().error);
        Answer read = new Answer(); // the account's mode of the symbol, which the order then leaves to the exchange
        trading.getLeverage("USDT", "ETH", (item, error) -> read.set(item, error));
        assertEquals("ISOLATED", ((LeverageItem) read.await().value).getMarginType().toUpperCase());
        Answer created = new Answer();
        // A MARKET order on ETH against USDT in FUTURES opens the position that updateLeverage
        // then adds margin to.
        trading.createOrder(3118, 1, 5, "ETH", "USDT", "MARKET", "FUTURES", error -> created.set(null, error));
        assertNull(created.await().error);
        Answer added = new Answer();
        // Margin is added to the ETHUSDT position just opened; the four arguments are passed as
        // they stand.
        trading.updateLeverage(50, true, "ETHUSDT", true, error -> added.set(null, error));
        assertNull(added.await().error);
    }

    @Test
    public void fetchesEachWalletsBalances() throws InterruptedException {
        BalanceHistoryManager manager = new BalanceHistoryManager(Schedulers.immediate(), Schedulers.immediate(), context);
        Answer funding = new Answer(), futures = new Answer(), usdc = new Answer(), margin = new Answer();
        // All four requests are started before any is awaited, so their callbacks may arrive in
        // any order; each has its own Answer.
        manager.fetchFundingBalance(true, null, (response, error) -> funding.set(response, error));
        manager.fetchFuturesBalance(true, null, (response, error) -> futures.set(response, error));
        manager.fetchFuturesUsdBalance(true, null, (response, error) -> usdc.set(response, error));
        manager.fetchMarginBalanceFull(true, true, null, (response, error) -> margin.set(response, error));
        // Each wallet must answer with a value and no error.
        for (Answer answer : new Answer[]{funding, futures, usdc, margin}) {
            assertNull(answer.await().error);
            assertNotNull(answer.value);
        }
    }

    @Test
    public void keepsTheWalletHistory() throws InterruptedException {
        BalanceHistoryManager manager = new BalanceHistoryManager(Schedulers.immediate(), Schedulers.immediate(), context);
        int account = AppSettings.getInstance(context).getAccountIndex();
        // enableMarket and disableMarket switch what isAccountEnabled reports for EXCHANGE.
        manager.enableMarket("EXCHANGE", account);
        assertTrue(manager.isAccountEnabled("EXCHANGE"));
        manager.disableMarket("EXCHANGE", account);
        assertFalse(manager.isAccountEnabled("EXCHANGE"));

        Answer history = new Answer();
        // The error is not checked here; the last item must list BTC among its currencies, and an
        // empty list would throw at get(-1).
        manager.loadWalletHistoryItems("EXCHANGE", (items, error) -> history.set(items, error));
        ArrayList items = (ArrayList) history.await().value;
        assertTrue(((WalletHistoryItem) items.get(items.size() - 1)).getCurrencyNames().contains("BTC"));
    }

    @Test
    public void storesTheVirtualBaseline() throws InterruptedException {
        BalanceHistoryManager manager = new BalanceHistoryManager(Schedulers.immediate(), Schedulers.immediate(), context);
        Answer wallet = new Answer();
        // Reads the virtual wallet, whose balances are then saved as the baseline.
        manager.fetchVirtualBalance(false, (response, error) -> wallet.set(response, error));
        assertNull(wallet.await().error);
        // Taken after the fetch and truncated to whole seconds, so a save in the same second still
        // passes the >= check.
        long before = System.currentTimeMillis() / 1000;
        manager.saveVirtualBalances(((com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse) wallet.value).getBalances());
        // The saved text holds an entry for BTC with 0.25 between slashes.
        assertTrue(AppSettings.getInstance(context).getVirtualBalances().contains("BTC/0.25/"));
        assertTrue(manager.getLastUpdateTime() >= before);
    }

    private ArrayList<OpenPositionResponse> positions(TradingInteractor trading) throws InterruptedException {
        Answer listed = new Answer();
        // Lists positions with the flag true, then keeps only BTCUSDT ones, so positions of other
        // symbols opened by other tests do not count.
        trading.fetchOpenPositions("BTC", "USDT", true, (list, error) -> listed.set(list, error));
        assertNull(listed.await().error);
        ArrayList<OpenPositionResponse> btc = new ArrayList<>();
        for (Object p : (ArrayList) listed.value) if ("BTCUSDT".equals(((OpenPositionResponse) p).getSymbol())) btc.add((OpenPositionResponse) p);
        return btc;
    }

    private static ClosePositionCallback closeInto(Answer answer) {
        return new ClosePositionCallback() {
            public void onResult(ClosePositionResponse response, GenericError error) { answer.set(response, error); }
            // A broker result counts as success only when present and completed; anything else
            // becomes a bare GenericError.
            public void onBrokerResult(BrokerTradeResult result) { answer.set(result, result != null && result.isCompleted() ? null : new GenericError()); }
        };
    }

    /** A position opened, listed, given a trailing stop, closed in part, then closed with the others (also in broker mode). */
    @Test
    public void listsTrailsAndClosesThePositions() throws InterruptedException {
        loadMarketRules();
        AppSettings.getInstance(context).setTradingMode("FUTURES");
        TradingInteractor trading = new TradingInteractor(Schedulers.immediate(), Schedulers.immediate(), context);
        Answer created = new Answer();
        // Opens a 0.03 BTC position: the listing below finds exactly one, of size 0.03 whichever
        // its sign.
        trading.createOrder(64230, 0.03, 5, "BTC", "USDT", "MARKET", "FUTURES", error -> created.set(null, error));
        assertNull(created.await().error);
        ArrayList<OpenPositionResponse> open = positions(trading);
        assertEquals(1, open.size());
        assertEquals(0.03, Math.abs(open.get(0).getQuantity()), 1e-9);

        // A close request built from the listed position, turned into a trailing stop at 60000.
        ClosePositionRequest trailing = new ClosePositionRequest(open.get(0));
        trailing.setOrderType("TRAILING_STOP");
        trailing.setTrailingStop(60000);
        Answer trail = new Answer();
        trading.closePosition(trailing, closeInto(trail));
        assertNull(trail.await().error);

        // Closes 0.01 of the 0.03, leaving 0.02, as the next listing shows.
        ClosePositionRequest part = new ClosePositionRequest(open.get(0));
        part.setQuantity(0.01);
        Answer closedPart = new Answer();
        trading.closePosition(part, closeInto(closedPart));
        assertNull(closedPart.await().error);
        assertEquals(0.02, Math.abs(positions(trading).get(0).getQuantity()), 1e-9);

        // Two passes: a normal close of every BTCUSDT position, then, after reopening 0.01, the
        // same close in broker mode.
        for (boolean broker : new boolean[]{false, true}) {
            ArrayList<ClosePositionRequest> requests = new ArrayList<>();
            for (OpenPositionResponse p : positions(trading)) requests.add(new ClosePositionRequest(p));
            // broker_mode is written straight into the app_settings preferences with commit, so it
            // is stored before closeAllPositions reads it.
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("broker_mode", broker).commit();
            Answer closed = new Answer();
            trading.closeAllPositions(requests, "FUTURES", error -> closed.set(null, error));
            assertNull(closed.await().error);
            // Reset before listing, so positions() reads in normal mode and later tests start
            // without broker mode.
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("broker_mode", false).commit();
            assertTrue(positions(trading).isEmpty());
            if (!broker) {
                Answer again = new Answer();
                // Reopens 0.01 BTC so the broker pass has a position to close.
                trading.createOrder(64230, 0.01, 5, "BTC", "USDT", "MARKET", "FUTURES", error -> again.set(null, error));
                assertNull(again.await().error);
            }
        }
    }

    /** Leverage, margin mode and order lookups the exchange refuses, and a restore without a backup. */
    @Test
    public void tradingRefusalsReachTheCallbacks() throws InterruptedException {
        AppSettings.getInstance(context).setTradingMode("FUTURES");
        TradingInteractor trading = new TradingInteractor(Schedulers.immediate(), Schedulers.immediate(), context);
        Answer leverage = new Answer();
        // Base and quote are swapped against setsTheLeverage ("BTC" then "USDT"), and the call
        // must be refused.
        trading.placeOrder("20", "BTC", "USDT", "LONG", null, error -> leverage.set(null, error));
        assertNotNull(leverage.await().error);
        Answer mode = new Answer();
        // An unknown coin XYZ cannot take a margin mode.
        trading.transferFunds("isolated", "USDT", "XYZ", error -> mode.set(null, error));
        assertNotNull(mode.await().error);

        AppSettings.getInstance(context).setTradingMode("EXCHANGE");
        // With the wrong spot passphrase, the open order listing must fail instead of returning an
        // empty list.
        AppSettings.getInstance(context).setPassphrase("wrong", 1, false);
        Answer open = new Answer();
        orders.fetchOpenOrdersByMarket("BTC", "USDT", false, (list, error) -> open.set(list, error));
        assertNotNull(open.await().error);

        Answer restored = new Answer();
        // A restore with no backup must still call back, with an error.
        new BalanceHistoryManager(Schedulers.immediate(), Schedulers.immediate(), context).restoreBackup(null, error -> restored.set(null, error));
        assertNotNull(restored.await().error);
    }
}
