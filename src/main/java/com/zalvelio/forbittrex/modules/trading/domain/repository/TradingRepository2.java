package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.main.presentation.Application;
import com.zalvelio.forbittrex.modules.network.domain.ApiRequestRunner;
import com.zalvelio.forbittrex.modules.network.domain.ApiResponseMapper;
import com.zalvelio.forbittrex.modules.network.domain.ExchangeClientFactory;
import com.zalvelio.forbittrex.modules.network.domain.ResponseStore;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FundingBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util.FormatUtils;
import model.ProductInfoStore;
import rx.Observable;
import settings.AppSettings;

/**
 * The app-wide trading singleton: it keeps the record of the orders the app placed (saved, synced
 * and registered orders, in the order journal on the device) and the open and filled order counts
 * of each product, which it hands to its listeners whenever they change. It also builds the
 * coroutine TradingRepository and the WebSocketRepository on first use, one of each for the app.
 */
public class TradingRepository2 {
    static final String ORDERS_JOURNAL = "saved_orders";
    /** Pause between checks while a request to the same endpoint is still in flight. */
    private static final long IN_FLIGHT_RECHECK_MS = 200L;
    /** Least time between two requests of the network layer. */
    private static final long MIN_REQUEST_INTERVAL_MS = 50L;

    public interface RepositoryListener {
        void onProductInfoChanged(ProductInfoStore infoItem);
    }

    private static TradingRepository2 instance;

    private final Context context;
    private final OrderJournal journal;
    private final ProductInfoStore productInfo = new ProductInfoStore();
    private final CopyOnWriteArrayList<RepositoryListener> listeners = new CopyOnWriteArrayList<>();
    private TradingRepository tradingRepository;
    private WebSocketRepository webSocketRepository;

    private TradingRepository2(Context context) {
        this.context = context.getApplicationContext();
        this.journal = new OrderJournal(context);
    }

    public static synchronized TradingRepository2 getInstance(Context context) {
        if (instance == null) {
            instance = new TradingRepository2(context);
        }
        return instance;
    }

    /**
     * The app's context for the Kotlin callers: on a clean build Kotlin compiles before Hilt writes
     * Application's supertype, so it can't take an Application as a Context.
     */
    public static Context getAppContext() {
        return Application.getInstance();
    }

    public synchronized TradingRepository getTradingRepository() {
        if (tradingRepository == null) {
            tradingRepository = new TradingRepository(new ApiResponseMapper(IN_FLIGHT_RECHECK_MS, new ResponseStore(),
                    new ApiRequestRunner(MIN_REQUEST_INTERVAL_MS), new ExchangeClientFactory()));
        }
        return tradingRepository;
    }

    /**
     * Built on the coroutine repository; from then on it follows the app to the foreground (every
     * trading mode's private stream) and the network.
     */
    public synchronized WebSocketRepository getWebSocketRepository() {
        if (webSocketRepository == null) {
            webSocketRepository = new WebSocketRepository(getTradingRepository());
        }
        return webSocketRepository;
    }

    /**
     * The open orders of the selected trading mode on every symbol of its quote currency, stop
     * orders included, newest first: one Pair of the list and the error, then completion.
     */
    public Observable<Pair<ArrayList<OpenOrderResponse>, GenericError>> fetchAllOpenOrdersList() {
        String tradingMode = AppSettings.getInstance(context).getTradingMode();
        return Observable.create(new OpenOrdersOnSubscribe(OrdersRepository.getInstance(context),
                FormatUtils.getQuoteCurrency(tradingMode), true, ""));
    }

    public void registerRepositoryListener(RepositoryListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterRepositoryListener(RepositoryListener listener) {
        listeners.remove(listener);
    }

    /**
     * An order placed through TradingRepository: recorded with the exchange it went to, and counted
     * as filled or open for its product.
     */
    public void saveOrder(KTOrderDetailItem order, int exchangeId) {
        String symbol = order.getInfoItem().getSymbol();
        journal.append(ORDERS_JOURNAL, OrderJournal.entry("orderId", order.getOrderId(),
                "clientOrderId", order.getClientOrderId(), "symbol", symbol,
                "tradingMode", order.getInfoItem().getTradingMode(), "side", order.isBuy() ? "buy" : "sell",
                "type", order.getOrderType().getType().name(), "price", order.getPrice(), "amount", order.getAmount(),
                "exchangeId", String.valueOf(exchangeId)));
        countOrder(symbol, order.isFilled());
    }

    /**
     * A buy order placed through OrdersRepository, recorded for syncing and counted as open.
     */
    public void syncOrder(String orderId, String marketId, String symbol, String marginMode, String tag) {
        journal.append(OrderSyncer.JOURNAL, OrderJournal.entry("orderId", orderId, "marketId", marketId, "symbol", symbol,
                "marginMode", marginMode, "tag", tag));
        countOrder(symbol, false);
    }

    /**
     * A position-closing order, recorded for syncing and counted as open.
     */
    public void registerOrder(String orderId, String productType, String symbol, String orderType, String tag) {
        journal.append(OrderSyncer.JOURNAL, OrderJournal.entry("orderId", orderId, "productType", productType,
                "symbol", symbol, "orderType", orderType, "tag", tag));
        countOrder(symbol, false);
    }

    private void countOrder(String symbol, boolean filled) {
        synchronized (productInfo) {
            int open = productInfo.getOpenOrderCount(symbol) + (filled ? 0 : 1);
            int done = productInfo.getFilledOrderCount(symbol) + (filled ? 1 : 0);
            productInfo.putProduct(symbol, open, done, productInfo.isRestricted(symbol));
        }
        for (RepositoryListener listener : listeners) {
            listener.onProductInfoChanged(productInfo);
        }
    }
    // ---------- Requests of the order interactor (app.orders)

    /**
     * Loads the exchange info of every trading mode: one non-null response once the given mode's
     * markets are known, null when they could not be loaded.
     */
    public Observable<CancelOrderResponse> loadMarketInfo(String tradingMode) {
        OrdersRepository repository = OrdersRepository.getInstance(context);
        return ((Observable<?>) repository.loadAllExchangeInfo())
                .map(loaded -> repository.hasData(tradingMode) ? new CancelOrderResponse() : null);
    }

    /** The currencies the selected account holds, with the error of the balance request. */
    public Observable<Pair<ArrayList<String>, GenericError>> fetchBalances() {
        return ((Observable<?>) OrdersRepository.getInstance(context).fetchBalance(true, null)).map(result -> {
            Pair<?, ?> pair = (Pair<?, ?>) result;
            if (pair == null) return null;
            ArrayList<String> currencies = null;
            if (pair.first != null && ((FundingBalanceResponse) pair.first).getBalances() != null) {
                currencies = new ArrayList<>();
                for (Object item : ((FundingBalanceResponse) pair.first).getBalances()) {
                    currencies.add(((CurrencyBalanceItem) item).getCurrency());
                }
            }
            return new Pair<>(currencies, (GenericError) pair.second);
        });
    }

    /**
     * Forgets the key, secret and passphrase of the account slot (spot and futures). Emits null, or
     * an error when the id names no slot.
     */
    public Observable<GenericError> deleteApiKey(String accountId) {
        return Observable.fromCallable(() -> {
            int slot;
            try {
                slot = Integer.parseInt(accountId);
            } catch (NumberFormatException e) {
                return new GenericError();
            }
            AppSettings settings = AppSettings.getInstance(context);
            for (boolean futures : new boolean[]{false, true}) {
                settings.setApiKey("", slot, futures);
                settings.setApiSecret("", slot, futures);
                settings.setPassphrase("", slot, futures);
            }
            return null;
        });
    }
}
