package app.orders;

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

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

import app.response.BuyOrderCallback;
import app.response.SellOrderCallback;
import app.response.TradeCallback;
import rx.schedulers.Schedulers;
import settings.AppSettings;
import stubs.exchange.ExchangeServer;

/** The jobs of OrdersInteractor, TradingInteractor and BalanceHistoryManager against the exchange stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class InteractorsStandInTest {
    private static final String KEY = "bg_standin_key_0001", SECRET = "standin-secret-0001", PASS = "standinpass";
    private static String url;

    private Context context;
    private OrdersInteractor orders;

    /** What a callback was given: its value and its error, once it was called. */
    private static final class Answer {
        volatile boolean done;
        volatile Object value;
        volatile GenericError error;

        void set(Object value, GenericError error) {
            this.value = value;
            this.error = error;
            done = true;
        }

        Answer await() throws InterruptedException {
            for (int i = 0; i < 400 && !done; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(25);
            }
            assertTrue("callback called", done);
            return this;
        }
    }

    @BeforeClass
    public static void startServer() {
        url = ExchangeServer.start();
    }

    @AfterClass
    public static void stopServer() {
        ExchangeServer.stop();
    }

    @Before
    public void keys() {
        context = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(context);
        settings.setServerAddress(url);
        for (boolean futures : new boolean[]{false, true}) {
            settings.setApiKey(KEY, 0, futures);
            settings.setApiSecret(SECRET, 0, futures);
            settings.setPassphrase(PASS, 0, futures);
        }
        orders = new OrdersInteractor(Schedulers.immediate(), Schedulers.immediate(), context);
    }

    private static BuyOrderCallback buyInto(Answer answer) {
        return new BuyOrderCallback() {
            public void onSuccess(BrokerTradeResult result) { answer.set(result, null); }
            public void onResult(BuyOrderResponse response, GenericError error) { answer.set(response, error); }
        };
    }

    private String placeRestingBuy() throws InterruptedException {
        Answer bought = new Answer();
        orders.placeBuyOrderWithParams("BTC", "USDT", 60000.0, 0.01, true, "LIMIT", "EXCHANGE", new HashMap<>(), buyInto(bought));
        assertNull(bought.await().error);
        return ((BuyOrderResponse) bought.value).getOrderId();
    }

    @Test
    public void checksTheStoredKey() throws InterruptedException {
        Answer answer = new Answer();
        orders.validateCredentials((success, error) -> answer.set(success, error));
        assertEquals(true, answer.await().value);
    }

    @Test
    public void buysThenCancelsTheOrder() throws InterruptedException {
        String orderId = placeRestingBuy();
        assertNotNull(orderId);

        Answer cancelled = new Answer();
        orders.placeOrderWithSettings("BTC", "USDT", orderId, true, "EXCHANGE", true, new TradeCallback() {
            public void onSuccess(BrokerTradeResult result) { cancelled.set(result, null); }
            public void onResult(GenericError error) { cancelled.set(null, error); }
        });
        assertNull(cancelled.await().error);
    }

    @Test
    public void sellsAtALimit() throws InterruptedException {
        Answer sold = new Answer();
        orders.placeSellOrder("BTC", "USDT", 0.01, 70000.0, false, "LIMIT", "EXCHANGE", new HashMap<>(), new SellOrderCallback() {
            public void onSuccess(BrokerTradeResult result) { sold.set(result, null); }
            public void onResult(SellOrderResponse response, GenericError error) { sold.set(response, error); }
        });
        assertNull(sold.await().error);
        assertNotNull(sold.value);
    }

    @Test
    public void valuesTheSpotBalances() throws InterruptedException {
        BalanceHistoryManager manager = new BalanceHistoryManager(Schedulers.immediate(), Schedulers.immediate(), context);
        Answer balances = new Answer();
        manager.fetchExchangeBalance(true, null, (response, error) -> balances.set(response, error));
        assertNull(balances.await().error);
        double btc = -1;
        for (Object item : ((com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeBalanceResponse) balances.value).getBalances()) {
            if ("BTC".equals(((CurrencyBalanceItem) item).getCurrency())) btc = ((CurrencyBalanceItem) item).getBalance();
        }
        assertEquals(0.25, btc, 1e-9); // the key's spot wallet in the stand-in's starting data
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

        AppSettings.getInstance(context).setPassphrase("wrong", 0, false);
        Answer refused = new Answer();
        orders.validateCredentials((success, error) -> refused.set(success, error));
        assertFalse((Boolean) refused.await().value);

        AppSettings.getInstance(context).setApiKey("", 0, false);
        Answer noKeys = new Answer();
        orders.placeTradeOrder("BTC", "USDT", "1", true, "EXCHANGE", true, "", "", "", "", new TradeCallback() {
            public void onSuccess(BrokerTradeResult result) { noKeys.set(result, null); }
            public void onResult(GenericError error) { noKeys.set(null, error); }
        });
        assertNotNull(noKeys.await().error);
    }
}
