/*
 * Drives OrdersRepository's Rx calls against the server ExchangeServer starts once for the class.
 * Each test blocks on the first emission of an Observable and casts the raw result to a Pair of
 * answer and GenericError. Every test gets its repository from repository(), which first writes
 * the server address and the key, secret and passphrase into AppSettings. The tests cover the
 * funding balances, the market summary list while the markets' info reloads, a placed limit buy,
 * and a refused passphrase.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.Online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BuyOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FundingBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;

import settings.AppSettings;
import stubs.exchange.ExchangeServer;

/** OrdersRepository's own calls against the exchange stand-in (key data from its starting data). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OrdersRepositoryStandInTest {
    /**
     * These are the key, secret and passphrase the server accepts. repository() stores them, and
     * the order tests pass them again as arguments.
     */
    private static final String KEY = "bg_standin_key_0001", SECRET = "standin-secret-0001", PASS = "standinpass";
    /**
     * Address returned by ExchangeServer.start, shared by every test of the class.
     */
    private static String url;

    @BeforeClass
    public static void startServer() {
        url = ExchangeServer.start();
    }

    @AfterClass
    public static void stopServer() {
        ExchangeServer.stop();
    }

    /**
     * Settings are written before OrdersRepository.getInstance, so the repository finds this
     * server and these credentials whenever it reads them. The same application context serves
     * both.
     */
    private OrdersRepository repository() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(context);
        settings.setServerAddress(url);
        Online.connect();
        settings.setApiKey(KEY, 1, false);
        settings.setApiSecret(SECRET, 1, false);
        settings.setPassphrase(PASS, 1, false);
        return OrdersRepository.getInstance(context);
    }

    @Test
    public void fetchesTheFundingBalancesOfTheStoredKey() {
        Pair<FundingBalanceResponse, GenericError> result =
                (Pair<FundingBalanceResponse, GenericError>) repository().fetchBalance(false, null).toBlocking().first();
        assertNotNull(result.first);
        // Starts at −1 so that a list without USDT fails the assertion below.
        double usdt = -1;
        for (Object item : result.first.getBalances()) {
            CurrencyBalanceItem balance = (CurrencyBalanceItem) item;
            if ("USDT".equals(balance.getCurrency())) usdt = balance.getBalance();
        }
        assertEquals(250.0, usdt, 1e-9); // the key's funding (p2p) wallet in the stand-in's starting data
    }

    @Test
    public void everyMarketListHasEveryMarketWhileTheMarketsInfoReloads() throws Exception {
        OrdersRepository repository = repository();
        // Waits at most 100 × 50 ms = 5 s while the repository is still connecting or its spot
        // exchange info is empty, so the list checks start from loaded info.
        for (int i = 0; i < 100 && (repository.connecting || OrdersRepository.getSpotExchangeInfo(repository).isEmpty()); i++) {
            Thread.sleep(50); // the repository's first load of the markets' info
        }
        java.util.List<String> full = null;
        for (int i = 0; i < 20; i++) { // each load reloads the markets' info at the same time
            java.util.List<String> markets = new java.util.ArrayList<>();
            // The first list becomes the reference, and each later list must equal it element by
            // element and in order. Any load that drops or reorders a market during a reload
            // therefore fails.
            for (MarketSummaryItem item : repository.loadMarketSummaries("EXCHANGE", false, true).toBlocking().first().first) {
                markets.add(item.getSymbol());
            }
            if (full == null) full = markets; else assertEquals(full, markets);
            Thread.sleep(5);
        }
        // Rules out an empty reference list, which would let every comparison pass.
        assertTrue(full.contains("ETHUSDT"));
    }

    @Test
    public void placesALimitBuy() {
        // A buy of 0.01 at 60000 through the given credentials; success is an answer with no
        // error.
        Pair<BuyOrderResponse, GenericError> placed = (Pair<BuyOrderResponse, GenericError>) repository()
                .placeOrderWithApiKeys("BTC", "USDT", 60000.0, 0.01, true, "LIMIT", "EXCHANGE", new HashMap(),
                        KEY, SECRET, PASS, "", 0).toBlocking().first();
        assertNull(placed.second);
        assertNotNull(placed.first);
    }

    @Test
    public void aRefusedKeyEndsTheOrderWithAnError() {
        // The same order with a passphrase that differs from the stored one: the repository emits
        // an error and no answer instead of throwing.
        Pair<BuyOrderResponse, GenericError> placed = (Pair<BuyOrderResponse, GenericError>) repository()
                .placeOrderWithApiKeys("BTC", "USDT", 60000.0, 0.01, true, "LIMIT", "EXCHANGE", new HashMap(),
                        KEY, SECRET, "wrong-pass", "", 0).toBlocking().first();
        assertNull(placed.first);
        assertTrue(placed.second != null);
    }
}
