/*
 * Keeps broker flags in app-private preferences through one process-wide instance, and turns
 * OrdersRepository answers to cancel, place and close-position calls into BrokerTradeResult
 * statuses. The cancel path passes the key, secret, passphrase and sub-account from AppSettings
 * and reads the error off the CancelOrderResponse. The other paths get a Pair of answer and
 * GenericError, which pairResult unpacks. All of them end in toResult, so every status is decided
 * in one place.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;

import java.util.HashMap;

import rx.Observable;
import settings.AppSettings;

/**
 * The broker flags of each account slot's key, one entry per trading mode ("EXCHANGE" for spot,
 * "FUTURES"), kept on the device in BrokerInfoItem's "/"-separated form.
 */
public class BrokerInfoStore {
    /**
     * Name of the preferences file; renaming it leaves entries saved earlier unreachable.
     */
    private static final String PREFS = "broker_info";
    private static BrokerInfoStore instance;

    private final SharedPreferences preferences;

    /**
     * The application context keeps the singleton from holding an Activity, and MODE_PRIVATE
     * limits the file to this app.
     */
    private BrokerInfoStore(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so threads racing on first use build only one store; later calls ignore the
     * context they pass.
     */
    public static synchronized BrokerInfoStore getInstance(Context context) {
        if (instance == null) {
            instance = new BrokerInfoStore(context);
        }
        return instance;
    }

    /** Stores the item for its account slot and trading mode, replacing the one stored before. */
    public void save(BrokerInfoItem item, String tradingMode) {
        // The key is the mode, an underscore and the slot: "FUTURES" and slot 2 give "FUTURES_2".
        // apply() writes to disk in the background, but reads made right after already see the new
        // value.
        preferences.edit().putString(tradingMode + "_" + item.getAccountIndex(), item.toString()).apply();
    }
    // ---------- Trades of broker mode (app.orders): sent with the stored keys, each answer read as a BrokerTradeResult

    /** Cancels the order (the broker branch of OrdersInteractor's cancel). */
    public Observable<BrokerTradeResult> placeBrokerTrade(String orderType, String baseAsset, String quoteAsset, boolean isFutures, String tradingType) {
        AppSettings settings = AppSettings.getInstance();
        // The cast lets map accept the untyped answer; a null answer skips the error lookup and
        // ends as FAILED.
        return ((Observable<?>) OrdersRepository.getDefaultInstance().cancelOrder(orderType, baseAsset, quoteAsset, isFutures, tradingType,
                settings.getApiKey(), settings.getApiSecret(), settings.getPassphrase(), settings.getSubAccount()))
                .map(response -> toResult(response, response == null ? null : ((CancelOrderResponse) response).getError()));
    }

    public Observable<BrokerTradeResult> placeBrokerBuyOrder(String baseCurrency, String quoteCurrency, double price, double size, boolean bid,
                                                             String type, String tradingMode, HashMap<String, String> options) {
        return pairResult(OrdersRepository.getDefaultInstance().placeOrder(baseCurrency, quoteCurrency, price, size, bid, type, tradingMode, options));
    }

    public Observable<BrokerTradeResult> placeBrokerSellOrder(String side, String symbol, double price, double amount, boolean postOnly,
                                                              String tradingMode, String market, HashMap<String, String> options) {
        return pairResult(OrdersRepository.getDefaultInstance().placeOrderDefault(side, symbol, price, amount, postOnly, tradingMode, market, options));
    }

    public Observable<BrokerTradeResult> closePosition(ClosePositionRequest request) {
        return pairResult(OrdersRepository.getDefaultInstance().closePosition(request));
    }

    /**
     * Each answer must be a Pair of result and GenericError; a null pair counts as no answer, so
     * it becomes FAILED.
     */
    private static Observable<BrokerTradeResult> pairResult(Observable<?> answers) {
        return answers.map(answer -> {
            Pair<?, ?> pair = (Pair<?, ?>) answer;
            return toResult(pair == null ? null : pair.first, pair == null ? null : (GenericError) pair.second);
        });
    }

    /** No answer: failed; an answer with an error: rejected; else completed. */
    private static BrokerTradeResult toResult(Object answer, GenericError error) {
        // Traced: (null, null) gives FAILED, (null, error) gives REJECTED, (result, null) gives
        // COMPLETED, and an error beside a result still gives REJECTED.
        if (answer == null && error == null) return new BrokerTradeResult(BrokerTradeResult.Status.FAILED);
        return new BrokerTradeResult(error != null ? BrokerTradeResult.Status.REJECTED : BrokerTradeResult.Status.COMPLETED);
    }
}
