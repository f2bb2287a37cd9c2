/*
 * Streams market data and private account events from an exchange's WebSocket API and passes them
 * to registered callbacks. startMarketWSUpdates opens one public socket that subscribes trade,
 * ticker, candle and order-book channels for an ExchangeInfoItem; each JSON message is parsed with
 * Gson, throttled where needed and forwarded to MarketCallback listeners. Each trading mode gets
 * its own private socket, which logs in with an HMAC-signed message and subscribes account, order
 * and position channels once the login is acknowledged. Balances and positions go straight to
 * TradeCallback listeners, while order changes are queued and drained by a timer every 200 ms.
 * Lifecycle and connectivity listeners registered at construction close and reopen the sockets,
 * and reset or resetTrading tear the shared state down.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import android.util.Base64
import callbacks.MarketCallback
import callbacks.TradeCallback
import com.appunite.websocket.rx.RxWebSockets
import com.appunite.websocket.rx.messages.RxEvent
import com.appunite.websocket.rx.messages.RxEventConnected
import com.appunite.websocket.rx.messages.RxEventDisconnected
import com.appunite.websocket.rx.messages.RxEventStringMessage
import com.google.gson.Gson
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGLastTradesResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGOrderBookResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGTickerResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGWSFuturesBalanceResponseItem
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGWSFuturesOrderChangeResponseItem
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGWSFuturesPositionResponseItem
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGWSSpotBalanceResponseItem
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGWSSpotOrderChangeResponseItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlineItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradeValueItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarkInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalanceItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarginModeType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTimeInForceType
import network.NetworkMonitor
import java.util.Collections
import java.util.Queue
import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lifecycle.AppLifecycle
import app.proxy.HttpClientFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject
import rx.Subscription
import settings.AppSettings
import app.util.AccountSections
import app.util.AppConstants.MarginMode
import app.util.AppConstants.OrderSideValue
import app.util.AppConstants.OrderStatusValue
import app.util.AppConstants.OrderTypeValue
import app.util.AppConstants.PositionSideValue
import app.util.AppConstants.TimeInForceValue
import app.util.FeatureFlags
import app.util.FormatUtils
import app.util.MarketStatsStore

/**
 * Holds the connection state for the one market socket and the per-mode private sockets.
 * apiRepository is only used for the login credentials. Constructing an instance starts the
 * order-queue timer and registers the lifecycle and connectivity listeners, all of which call back
 * into this instance.
 */
class WebSocketRepository(private val apiRepository: TradingRepository) {

    /**
     * Receives each new ExchangeInfoItem from changeInfoItem; notifyInfoListeners never passes
     * null, even though the parameter is nullable.
     */
    interface InfoItemListener {
        fun onInfoItemChanged(infoItem: ExchangeInfoItem?)
    }

    internal companion object {
        /**
         * Period of both ping timers, the market one and the shared trading-mode one; each first
         * fires with no delay.
         */
        const val PING_INTERVAL_MS = 5000L
        /**
         * Used only as the period of the order-queue timer in scheduleOrderProcessing; tickers are
         * throttled by tickerMinIntervalMs instead.
         */
        const val TICKER_THROTTLE_MS = 200L
        /**
         * Wait before a FILLED callback when more orders are still queued, which lets the later
         * queued updates go out first.
         */
        const val POSITION_THROTTLE_MS = 250L
        /**
         * Extra wait before a FILLED callback while tradingActive is true at the time the delivery
         * coroutine checks it.
         */
        const val ORDER_POLL_DELAY_MS = 1000L
        /**
         * Close code passed to WebSocket.close when a private socket is closed locally.
         */
        const val WS_NORMAL_CLOSURE = 3456
        /**
         * These names are compared with arg.channel in incoming messages and sent in subscribe
         * args. books15 is always part of the market subscription; books is added only while
         * booksSubscribed is true.
         */
        const val BOOKS_SNAPSHOT = "books15"
        const val BOOKS_UPDATE = "books"
        const val CANDLE_CHANNEL = "candle1m"
        const val TRADE_CHANNEL = "trade"
        const val TICKER_CHANNEL = "ticker"
        const val ORDERS_CHANNEL = "orders"
        const val ORDERS_ALGO_CHANNEL = "orders-algo"
        const val ACCOUNT_CHANNEL = "account"
        const val POSITION_CHANNEL = "positions"
    }

    /**
     * Read by sendMarketChannels, so a reconnect restores the books channel; set and cleared by
     * enable/disableBooksSubscription and cleared by reset.
     */
    private var booksSubscribed = false

    /**
     * addMarketCallback rejects duplicates. When removeMarketCallback empties the list, the market
     * stream is stopped.
     */
    private val marketCallbacks = ArrayList<MarketCallback>()
    /**
     * CopyOnWriteArrayList iterators work on a snapshot, so the coroutines that deliver orders can
     * loop over it while callbacks are added or removed without a ConcurrentModificationException.
     * An empty list also makes shouldRetryConnection refuse reconnects.
     */
    internal val tradeCallbacks = CopyOnWriteArrayList<TradeCallback>()
    /**
     * Only the keys matter. A mode is present after its login succeeded and is removed on any
     * disconnect, error or close; isModeReady tests presence.
     */
    private val tradingModeReady = HashMap<String, Boolean>()

    /**
     * Socket handlers add parsed order changes here, and the timer thread removes one per tick;
     * ConcurrentLinkedQueue allows both threads at once.
     */
    private val pendingOrders: Queue<KTOrderDetailItem?> = ConcurrentLinkedQueue()
    /**
     * Client order IDs registered through addPendingClientOrder. An ordinary OPEN update with one
     * of these IDs triggers onOrderOpen once, and the ID is then removed.
     */
    private val pendingClientOrderIds = ArrayList<String>()
    private val infoListeners = ArrayList<InfoItemListener>()

    /**
     * Only the market socket's client is kept here; the clients built for trading-mode sockets are
     * not stored, so closeHttpClient never touches them.
     */
    private var httpClient: OkHttpClient? = null
    /**
     * Pings marketSocket; restarted on every market connect.
     */
    private var globalPingTimer: Timer? = null
    /**
     * True from RxEventConnected until a disconnect, an error or unsubscribeMarketStream; it
     * covers the market socket only.
     */
    private var connected = false
    /**
     * Holds the time the last order-book message was delivered, and books15 and books share it.
     * For example, a books15 message at t=0 is delivered, a books message at t=600 is dropped, and
     * one at t=1000 is delivered.
     */
    private var lastPositionUpdate: Long = 0
    /**
     * Keyed by instId exactly as the server sends it, so each subscribed ticker instrument has its
     * own 1000 ms window.
     */
    private val lastTickerUpdates = HashMap<String, Long>()
    private var lastOrderProcessedAt: Long = 0
    /**
     * While true, the timer leaves the order queue untouched, and FILLED deliveries already
     * launched wait an extra ORDER_POLL_DELAY_MS.
     */
    internal var tradingActive = false
    /**
     * Minimum gap in milliseconds between delivered order-book messages of either books channel.
     */
    internal val orderBookMinIntervalMs = 1000
    private val tickerMinIntervalMs = 1000
    /**
     * Set by changeInfoItem. parseOrderBook receives it as the contract, so book messages that
     * arrive while it is null produce empty sides. notifyConnectionState also checks its
     * tradingMode.
     */
    private var currentInfoItem: ExchangeInfoItem? = null
    /**
     * Also serves as a flag: the disconnect and error handlers and onRestored reconnect only while
     * it is non-null. stopMarketStream sets it to null, which stops those automatic reconnects;
     * unsubscribeMarketStream does not.
     */
    private var marketSubscription: Subscription? = null
    /**
     * Set on connect and cleared only by stopMarketStream. Every market send goes through it and
     * is dropped while it is null.
     */
    private var marketSocket: WebSocket? = null

    /**
     * True whenever marketSocket is non-null. It stays true after a disconnect, because only
     * stopMarketStream clears marketSocket.
     */
    private val isSocketOpen: Boolean
        get() = if(marketSocket != null) true else false

    /**
     * Entries are added by handleLoginSuccess and removed by the mode's next successful login or by
     * reset().
     */
    private val loginPendingModes = HashMap<String, Boolean>()
    /**
     * Keyed by the mode strings also used in startTradingModeWS ("EXCHANGE", "FUTURES",
     * "FUT_USDC"). Filled on connect and removed in closeTradingModeSocket; login, subscribe and
     * ping all send through these entries.
     */
    private val tradingModeSockets = HashMap<String, WebSocket?>()
    /**
     * The Rx subscription of each mode. Unsubscribing it first in closeTradingModeSocket keeps the
     * local close from reaching the handlers.
     */
    private val tradingModeSubscriptions = HashMap<String, Subscription?>()
    /**
     * One timer for all modes. startModePingTimer restarts it after each login, so several modes
     * logging in still leave a single timer.
     */
    private var modePingTimer: Timer? = null

    /**
     * Reflects the market socket only; private modes are reported through isModeReady and
     * onModeChanged.
     */
    val isConnected: Boolean
        get() = connected

    /**
     * The order timer starts with no delay. The listeners registered here keep calling this
     * instance on later foreground, background and network events.
     */
    init {
        scheduleOrderProcessing()
        registerAppStateListener()
        registerConnectivityListener()
    }

    /**
     * Opens the public socket for infoItem. It drops any previous subscription and HTTP client
     * first. The closure keeps infoItem, so every instId filter and throttle uses it, while
     * order-book parsing reads currentInfoItem. currentInfoItem itself is not changed here.
     */
    fun startMarketWSUpdates(infoItem: ExchangeInfoItem, url: String) {
        unsubscribeMarketStream()
        // Lowercased only for the trade filter, which compares ignoring case.
        val currencySymbol = infoItem.symbol.lowercase()
        // Shuts down the previous client before the field is replaced, so its executor is not left
        // running unreferenced.
        closeHttpClient()
        val request: Request = Request.Builder().get().url(url).build()
        val client = HttpClientFactory.createClientBuilder().build()
        httpClient = client
        val ws: RxWebSockets = RxWebSockets(client, request)
        // The observable emits RxEventConnected, RxEventStringMessage and RxEventDisconnected
        // events, each handled in its own branch below.
        val observable = ws.webSocketObservable()
        marketSubscription = observable.subscribe({ event: RxEvent ->
            if (event is RxEventDisconnected) {
                connected = false
                notifyConnectionState(infoItem.tradingMode, false)
                marketSubscription?.unsubscribe()
                closeHttpClient()
                // Reconnects only when FeatureFlags.isEnabled() is true and marketSubscription is
                // still set. unsubscribe does not null the field, but stopMarketStream does, so a
                // deliberate stop is not followed by a reconnect.
                if (FeatureFlags.isEnabled()) {
                    if(marketSubscription != null) scheduleResubscribe(infoItem)
                }
                return@subscribe
            }
            // marketSocket must be stored before subscribeMarketChannels runs, because
            // sendMarketChannels sends through it and sendText drops messages on a null socket.
            if (event is RxEventConnected) {
                marketSocket = event.sender()
                connected = true
                notifyConnectionState(infoItem.tradingMode, true)
                subscribeMarketChannels(infoItem)
                startPingTimer()
                return@subscribe
            }
            // Text that isn't a JSON object makes JSONObject throw, and the catch below drops it,
            // as it drops any cast, parse or null failure in the branches.
            if (event is RxEventStringMessage) {
                try {
                    val payload = event.message()
                    val json = JSONObject(payload)
                    val action = if (json.has("action")) json.get("action") as String else ""
                    // JSONObject.get throws when arg has no channel or instId, so such a message
                    // is dropped as a whole.
                    val channel = if (json.has("arg")) json.getJSONObject("arg").get("channel") as String else ""
                    val instId = if (json.has("arg")) json.getJSONObject("arg").get("instId") as String else ""
                    // Messages without a data array, such as subscribe acknowledgements, fall
                    // through and are ignored.
                    if (json.has("data")) {
                        val data = json.getJSONArray("data")
                        if (TRADE_CHANNEL == channel) {
                            // The trade channel, like the others, is filtered against
                            // infoItem.symbol.
                            if (!instId.equals(currencySymbol, ignoreCase = true)) return@subscribe
                            val responses: ArrayList<BTGLastTradesResponse.LastTradesResponseObject?>? =
                                Gson().fromJson(data.toString(), LastTradesListType().type)
                            if(responses.isNullOrEmpty()) return@subscribe
                            // Only the first trade of a batch is delivered. A null element makes
                            // the !! throw, and the message is dropped.
                            val response = responses[0]
                            response!!.symbol = instId
                            // parseLastTrade also records a positive price in MarketStatsStore,
                            // and triggerOrderType later reads that price to classify trigger
                            // orders.
                            val item = parseLastTrade(response, infoItem.tradingMode)
                            for (callback in marketCallbacks) {
                                callback.onLastTrade(item)
                            }
                            return@subscribe
                        }
                        // Tickers are not filtered up front; the three instId checks below route
                        // them. An instId that matches none still uses up its throttle window and
                        // is then dropped.
                        if (TICKER_CHANNEL == channel) {
                            val responses: ArrayList<BTGTickerResponse.TickerResponseObject?>? =
                                    Gson().fromJson(data.toString(), TickerListType().type)
                            if(responses.isNullOrEmpty()) return@subscribe
                            // The ticker is parsed before the throttle check. The throttle is
                            // kept per ticker instId (main symbol, fiat quote, fiat exchange), so
                            // within 1000 ms only the first ticker of each of them is delivered.
                            // For example, a main ticker at t=0 and a fiat quote ticker at t=400
                            // are both sent.
                            val item = parseTicker24h(responses[0], instId)
                            val now = System.currentTimeMillis()
                            if (now - (lastTickerUpdates[instId] ?: 0L) < tickerMinIntervalMs) return@subscribe
                            lastTickerUpdates[instId] = now
                            if (instId.equals(infoItem.symbol, ignoreCase = true)) {
                                for (callback in marketCallbacks) {
                                    callback.onTicker24h(item)
                                }
                            }
                            if (instId.equals(infoItem.fiatQuoteSymbol, ignoreCase = true)) {
                                for (callback in marketCallbacks) {
                                    callback.onTickerPrice(item)
                                }
                            }
                            if (instId.equals(infoItem.fiatExchangeSymbol, ignoreCase = true)) {
                                for (callback in marketCallbacks) {
                                    callback.onTickerVolume(item)
                                }
                            }
                            // For futures the mark info is parsed for every ticker but delivered
                            // only for the main symbol.
                            if (infoItem.isFutures) {
                                val markInfo = parseMarkInfo(responses[0], instId)
                                if (instId.equals(infoItem.symbol, ignoreCase = true)) {
                                    for (callback in marketCallbacks) {
                                        callback.onMarkInfo(markInfo)
                                    }
                                }
                            }
                            return@subscribe
                        }
                        // Only the last row of data is delivered, parsed by parseKline.
                        if (CANDLE_CHANNEL == channel) {
                            if (!instId.equals(infoItem.symbol, ignoreCase = true)) return@subscribe
                            val responses: ArrayList<ArrayList<String?>?>? =
                                Gson().fromJson(data.toString(), StringListListType().type)
                            if (responses.isNullOrEmpty()) return@subscribe
                            val item = parseKline(responses[responses.size - 1])
                            for (callback in marketCallbacks) {
                                callback.onKline(item)
                            }
                            return@subscribe
                        }
                        // The throttle runs before Gson parsing, so dropped snapshots cost no
                        // parsing work.
                        if (BOOKS_SNAPSHOT == channel) {
                            if (!instId.equals(infoItem.symbol, ignoreCase = true)) return@subscribe
                            val now = System.currentTimeMillis()
                            if (now - lastPositionUpdate < orderBookMinIntervalMs) return@subscribe
                            lastPositionUpdate = now
                            val responses: ArrayList<BTGOrderBookResponse.DataResponseObject?>? =
                                Gson().fromJson(data.toString(), OrderBookListType().type)
                            if (responses.isNullOrEmpty()) return@subscribe
                            // Uses currentInfoItem rather than infoItem; when it is null,
                            // parseOrderBook returns empty sides.
                            val item = parseOrderBook(responses[0], currentInfoItem)
                            for (callback in marketCallbacks) {
                                callback.onOrderBook(item)
                            }
                            return@subscribe
                        }
                        // Same filtering and shared throttle as books15, but parsed with
                        // OrderBookDataListType and delivered through onBooksUpdate.
                        if (BOOKS_UPDATE == channel) {
                            if (!instId.equals(infoItem.symbol, ignoreCase = true)) return@subscribe
                            val now = System.currentTimeMillis()
                            if (now - lastPositionUpdate < orderBookMinIntervalMs) return@subscribe
                            lastPositionUpdate = now
                            val responses: ArrayList<BTGOrderBookResponse.DataResponseObject?>? =
                                Gson().fromJson(data.toString(), OrderBookDataListType().type)
                            if (responses.isNullOrEmpty()) return@subscribe
                            val item = parseOrderBook(responses[0], currentInfoItem)
                            for (callback in marketCallbacks) {
                                callback.onBooksUpdate(item)
                            }
                            return@subscribe
                        }
                        // Data messages for any other channel are ignored.
                        return@subscribe
                    }
                } catch (ignored: Exception) {
                }
            }
        }, { e: Throwable? ->
            connected = false
            notifyConnectionState(infoItem.tradingMode, false)
            closeHttpClient()
            if (FeatureFlags.isEnabled()) {
                if(marketSubscription != null) scheduleResubscribe(infoItem)
            }
        })
    }

    /**
     * Launches connectPublicSocket in a new CoroutineScope on Dispatchers.Default. The scope is
     * not kept, so the launch can't be cancelled from here, and calling this twice launches twice.
     */
    fun scheduleResubscribe(infoItem: ExchangeInfoItem) {
        CoroutineScope(Dispatchers.Default).launch {
            connectPublicSocket(infoItem)
        }
    }

    /**
     * Skips the reconnect when no item is known.
     */
    private fun resubscribeMarket(item: ExchangeInfoItem?) {
        if (item != null) {
            scheduleResubscribe(item)
        }
    }

    /**
     * The unsubscribe message must go out while marketSocket is still set; clearing the socket
     * first would make sendText drop it. Nulling both fields then makes isSocketOpen false and
     * stops automatic reconnects. The ping timer keeps running, and its pings are dropped while
     * marketSocket is null.
     */
    private fun stopMarketStream(infoItem: ExchangeInfoItem?) {
        infoItem?.let { unsubscribeMarketChannels(it) }
        unsubscribeMarketStream()
        marketSubscription = null
        marketSocket = null
    }

    /**
     * Keeps marketSubscription and marketSocket, so onRestored still sees a subscription and
     * reconnects after connectivity returns.
     */
    fun unsubscribeMarketStream() {
        if (marketSubscription != null) {
            marketSubscription!!.unsubscribe()
        }
        connected = false
    }

    /**
     * Cancels any earlier timer so reconnects don't stack ping timers. marketSocket is read on
     * every run, so pings follow the current socket.
     */
    private fun startPingTimer() {
        globalPingTimer?.cancel()
        globalPingTimer = Timer()
        globalPingTimer?.schedule(object : TimerTask() {
            override fun run() {
                sendPing(marketSocket)
            }
        }, 0, PING_INTERVAL_MS)
    }

    /**
     * The argument is compared with currentInfoItem.tradingMode. Nothing is reported when no item
     * is current or when the modes differ; for example, a drop on an "EXCHANGE" stream is not
     * reported while the current item is "FUTURES".
     */
    fun notifyConnectionState(symbol: String, isConnected: Boolean) {
        if (currentInfoItem == null || currentInfoItem!!.tradingMode != symbol) return
        for (callback in marketCallbacks) {
            callback.onConnectionState(isConnected)
        }
    }

    fun subscribeMarketChannels(item: ExchangeInfoItem) {
        sendMarketChannels(item, "subscribe")
    }

    fun unsubscribeMarketChannels(item: ExchangeInfoItem) {
        sendMarketChannels(item, "unsubscribe")
    }

    /**
     * Subscribe and unsubscribe share this builder, so both send the same channel list. Every
     * channel uses the item's symbol. Fiat tickers are left out when empty or equal to the main
     * symbol, so no instrument is listed twice.
     */
    private fun sendMarketChannels(item: ExchangeInfoItem, op: String) {
        val currencySymbol = item.symbol.uppercase()
        val fiatCurrency = item.fiatQuoteSymbol.uppercase()
        val fiatToExchange = item.fiatExchangeSymbol.uppercase()
        val currencyPair = item.symbol.uppercase()
        val cmd = JSONObject()
        val args = JSONArray()
        // Futures items with USDC trading map to "USDC-FUTURES", other futures items to
        // "USDT-FUTURES", and everything else to "SPOT".
        val instType = if (item.isFutures) if (item.isUsdcTrading) "USDC-FUTURES" else "USDT-FUTURES" else "SPOT"
        val tradeArg = JSONObject()
        tradeArg.put("instType", instType)
        tradeArg.put("instId", currencyPair)
        tradeArg.put("channel", TRADE_CHANNEL)
        args.put(tradeArg)
        val tickerArg = JSONObject()
        tickerArg.put("instType", instType)
        tickerArg.put("instId", currencySymbol)
        tickerArg.put("channel", TICKER_CHANNEL)
        args.put(tickerArg)
        if (fiatCurrency.isNotEmpty() && currencySymbol != fiatCurrency) {
            val fiatTickerArg = JSONObject()
            fiatTickerArg.put("instType", instType)
            fiatTickerArg.put("instId", fiatCurrency)
            fiatTickerArg.put("channel", TICKER_CHANNEL)
            args.put(fiatTickerArg)
        }
        if (fiatToExchange.isNotEmpty() && currencySymbol != fiatToExchange) {
            val exchangeTickerArg = JSONObject()
            exchangeTickerArg.put("instType", instType)
            exchangeTickerArg.put("instId", fiatToExchange)
            exchangeTickerArg.put("channel", TICKER_CHANNEL)
            args.put(exchangeTickerArg)
        }
        val bookArg = JSONObject()
        bookArg.put("instType", instType)
        bookArg.put("instId", currencySymbol)
        bookArg.put("channel", BOOKS_SNAPSHOT)
        args.put(bookArg)
        val klineArg = JSONObject()
        klineArg.put("instType", instType)
        klineArg.put("instId", currencySymbol)
        klineArg.put("channel", CANDLE_CHANNEL)
        args.put(klineArg)
        // Adding books here means a reconnect or item change restores it without another
        // enableBooksSubscription call.
        if (booksSubscribed) {
            val booksArg = JSONObject()
            booksArg.put("instType", instType)
            booksArg.put("instId", currencySymbol)
            booksArg.put("channel", BOOKS_UPDATE)
            args.put(booksArg)
        }
        // The message has the shape {"op": op, "args": [...]}, with one arg object per channel and
        // instrument.
        cmd.put("op", op)
        cmd.put("args", args)
        // Dropped without error if the market socket is not set.
        sendText(marketSocket, cmd.toString())
    }

    /**
     * Sends only the books channel; booksSubscribed is left unchanged here.
     */
    fun subscribeBooks(infoItem: ExchangeInfoItem) {
        sendBooksChannel(infoItem, "subscribe")
    }

    fun unsubscribeBooks(infoItem: ExchangeInfoItem) {
        sendBooksChannel(infoItem, "unsubscribe")
    }

    /**
     * Unlike sendMarketChannels, the instId is infoItem.symbol as stored, not uppercased.
     */
    private fun sendBooksChannel(infoItem: ExchangeInfoItem, op: String) {
        val symbol = infoItem.symbol
        val cmd = JSONObject()
        val args = JSONArray()
        val booksArg = JSONObject()
        val instType = if (infoItem.isFutures) if (infoItem.isUsdcTrading) "USDC-FUTURES" else "USDT-FUTURES" else "SPOT"
        booksArg.put("instType", "SPOT")
        booksArg.put("instId", symbol)
        // JSONObject.put replaces the earlier "SPOT" value for the same key, so the instType sent
        // follows the item's futures and USDC flags.
        booksArg.put("instType", instType)
        booksArg.put("channel", BOOKS_UPDATE)
        args.put(booksArg)
        cmd.put("op", op)
        cmd.put("args", args)
        sendText(marketSocket, cmd.toString())
    }

    /**
     * A null socket makes this a no-op. OkHttp's send result, false when the socket is closing or
     * closed, is ignored.
     */
    private fun sendText(socket: WebSocket?, text: String) {
        socket?.send(text)
    }

    /**
     * Sends the plain text "ping"; the private handler skips replies that contain "pong".
     */
    private fun sendPing(socket: WebSocket?) {
        sendText(socket, "ping")
    }

    /**
     * Opens the private socket for one mode. The mode is first marked not ready. The socket is
     * stored on connect, a login is sent right away, and the channels are subscribed only after
     * the login is acknowledged. The client built here is not kept in httpClient.
     */
    fun startTradingModeWS(tradingMode: String, url: String) {
        resetModeConnection(tradingMode)
        AppSettings.getInstance().markDirty()
        val request: Request = Request.Builder().get().url(url).build()
        val client = HttpClientFactory.createClientBuilder().build()
        val ws: RxWebSockets = RxWebSockets(client, request)
        val observable = ws.webSocketObservable()
        val subscription = observable.subscribe({ event: RxEvent ->
            if (event is RxEventDisconnected) {
                setModeConnected(tradingMode, false)
                try {
                    event.toString()
                    if (shouldRetryConnection(tradingMode, event.exception())) {
                        reconnectTradingMode(tradingMode)
                    }
                } catch (ignored: Exception) {
                }
                return@subscribe
            }
            // Storing the socket first lets the ping timer and closeTradingModeSocket reach it
            // even before the login is acknowledged.
            if (event is RxEventConnected) {
                val socket = event.sender()
                tradingModeSockets[tradingMode] = socket
                loginPrivateSocket(tradingMode, socket)
                return@subscribe
            }
            if (event is RxEventStringMessage) {
                try {
                    val payload = event.message()
                    // Any text containing "pong" is skipped before JSON parsing, including a JSON
                    // message that has "pong" anywhere in it.
                    if (payload.contains("pong")) return@subscribe
                    val json = JSONObject(payload)
                    // An error event marks the mode in loginPendingModes and closes its socket.
                    // Until its next successful login shouldRetryConnection returns false for that
                    // mode, so it is not reconnected automatically.
                    if (isErrorEvent(json)) {
                        handleLoginSuccess(json, tradingMode)
                        return@subscribe
                    }
                    // The order matters: the pending flag is cleared, the mode is marked ready
                    // (which fires onModeChanged), channels are subscribed on the acknowledging
                    // socket, and the shared ping timer is restarted.
                    if (isLoginSuccess(json)) {
                        val socket = event.sender()
                        loginPendingModes.remove(tradingMode)
                        setModeConnected(tradingMode, true)
                        subscribePrivateChannels(tradingMode, socket)
                        startModePingTimer()
                        return@subscribe
                    }
                    // Messages are routed by the mode string; any mode other than these three is
                    // parsed but not handled.
                    when(tradingMode) {
                        "EXCHANGE" -> {
                            processSpotUserMessage(json)
                        }
                        "FUTURES", "FUT_USDC" -> {
                            processFuturesUserMessage(json, tradingMode)
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
        }, { e: Throwable? -> onTradingModeError(tradingMode, e) })
        // Stored so closeTradingModeSocket can unsubscribe it.
        tradingModeSubscriptions[tradingMode] = subscription
    }

    /**
     * Starts a reconnect for every account type in parallel coroutines, then starts the ping timer
     * at once. Modes whose sockets are not yet stored are skipped by each ping until they connect.
     */
    fun subscribeAllScalpingModes() {
        AccountSections.accountTypes.forEach { mode -> reconnectTradingMode(mode) }
        startModePingTimer()
    }

    /**
     * Each run pings every account type through the map; a mode with no stored socket gets no
     * ping.
     */
    private fun startModePingTimer() {
        modePingTimer?.cancel()
        modePingTimer = Timer()
        modePingTimer?.schedule(object : TimerTask() {
            override fun run() {
                AccountSections.accountTypes.forEach { mode -> sendPing(tradingModeSockets[mode]) }
            }
        }, 0, PING_INTERVAL_MS)
    }

    /**
     * Also sets the field to null, so the next startModePingTimer creates a fresh Timer.
     */
    private fun cancelModePingTimer() {
        if (modePingTimer != null) {
            modePingTimer!!.cancel()
            modePingTimer = null
        }
    }

    /**
     * The retry rules are the same as for a disconnect, but the reconnect goes through
     * reconnectAfterDelay.
     */
    private fun onTradingModeError(mode: String, e: Throwable?) {
        setModeConnected(mode, false)
        if (shouldRetryConnection(mode)) {
            CoroutineScope(Dispatchers.Default).launch {
                reconnectAfterDelay(mode)
            }
        }
    }

    /**
     * Only marks the mode not ready and notifies trade callbacks; no socket is closed.
     */
    fun resetModeConnection(mode: String) {
        setModeConnected(mode, false)
    }

    /**
     * Returns false while the mode is flagged by an error login, or when no trade callbacks are
     * registered; otherwise true. For example, with two callbacks and "FUTURES" flagged, "FUTURES"
     * is not retried but "EXCHANGE" is.
     */
    fun shouldRetryConnection(mode: String, e: Throwable? = null): Boolean {
        if (loginPendingModes.containsKey(mode)) return false
        if (tradeCallbacks.isEmpty()) return false
        return true
    }

    /**
     * Fire-and-forget coroutine on Dispatchers.Default that calls connectPrivateSocket; nothing
     * keeps it for cancellation.
     */
    fun reconnectTradingMode(mode: String) {
        CoroutineScope(Dispatchers.Default).launch {
            connectPrivateSocket(mode)
        }
    }

    /**
     * Closes each account type that still has a socket or a subscription. The subscription map is
     * then cleared entirely, including keys outside accountTypes, and the shared ping timer is
     * cancelled.
     */
    fun closeAllTradingModeSockets() {
        for (mode in AccountSections.accountTypes) {
            if (tradingModeSockets[mode] != null || tradingModeSubscriptions[mode] != null) {
                closeTradingModeSocket(mode)
            }
        }
        tradingModeSubscriptions.clear()
        cancelModePingTimer()
    }

    /**
     * The subscription is dropped before the socket is closed, so the close does not reach the
     * disconnect handler and trigger a reconnect. close sends the close frame, and cancel then
     * releases the connection at once. An exception skips the remaining steps, including the final
     * notify.
     */
    fun closeTradingModeSocket(mode: String) {
        try {
            val subscription = tradingModeSubscriptions[mode]
            if (subscription != null) {
                subscription.unsubscribe()
                tradingModeSubscriptions.remove(mode)
            }
            val socket = tradingModeSockets[mode]
            if (socket != null) {
                socket.close(WS_NORMAL_CLOSURE, "Local Close")
                socket.cancel()
                tradingModeSockets.remove(mode)
            }
            setModeConnected(mode, false)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Returns without sending when the credentials are incomplete, which leaves the socket
     * connected but never ready. The signature is HMAC-SHA256, Base64-encoded, over the Unix time
     * in seconds followed by "GET/user/verify"; for timestamp T the signed text is T +
     * "GET/user/verify".
     */
    fun loginPrivateSocket(mode: String, ws: WebSocket?) {
        val message = JSONObject()
        val args = JSONArray()
        val arg = JSONObject()
        val credentials = apiRepository.getApiCredentials(mode)
        if (!credentials.isComplete) return
        val timestamp = FormatUtils.formatLongPlainValue(System.currentTimeMillis() / 1000)
        val sign = hmacSha256Base64("${timestamp}GET/user/verify", credentials.apiSecret)
        arg.put("apiKey", credentials.apiKey)
        arg.put("passphrase", credentials.passphrase)
        arg.put("timestamp", timestamp)
        arg.put("sign", sign)
        args.put(arg)
        message.put("op", "login")
        message.put("args", args)
        sendText(ws, message.toString())
    }

    /**
     * Futures modes map "FUT_USDC" to "USDC-FUTURES" and other futures types to "USDT-FUTURES";
     * other modes use "SPOT". Account, orders and orders-algo are always sent, and positions only
     * for futures modes.
     */
    fun subscribePrivateChannels(mode: String, ws: WebSocket?) {
        val message = JSONObject()
        val args = JSONArray()
        val instType = if(FormatUtils.isFuturesType(mode)) {
            if(mode == "FUT_USDC") "USDC-FUTURES" else "USDT-FUTURES"
        } else "SPOT"
        val accountArg = JSONObject()
        accountArg.put("instType", instType)
        accountArg.put("coin", "default")
        accountArg.put("channel", ACCOUNT_CHANNEL)
        args.put(accountArg)
        val orderArg = JSONObject()
        orderArg.put("instType", instType)
        orderArg.put("instId", "default")
        orderArg.put("channel", ORDERS_CHANNEL)
        args.put(orderArg)
        val algoArg = JSONObject()
        algoArg.put("instType", instType)
        algoArg.put("instId", "default")
        algoArg.put("channel", ORDERS_ALGO_CHANNEL)
        args.put(algoArg)
        if(FormatUtils.isFuturesType(mode)) {
            val positionArg = JSONObject()
            positionArg.put("instType", instType)
            positionArg.put("instId", "default")
            positionArg.put("channel", POSITION_CHANNEL)
            args.put(positionArg)
        }
        message.put("op", "subscribe")
        message.put("args", args)
        sendText(ws, message.toString())
    }

    fun isErrorEvent(jsonResponse: JSONObject): Boolean {
        return jsonResponse.has("event") && "error" == jsonResponse.get("event")
    }

    /**
     * The code may arrive as a number or as a string, so both an integer 0 and the string "0"
     * count as success. Any other code, or an event other than "login", is not a success.
     */
    fun isLoginSuccess(jsonResponse: JSONObject): Boolean {
        if (!jsonResponse.has("event") || !jsonResponse.has("code")) return false
        if (!"login".equals(jsonResponse.get("event"))) return false
        val code = jsonResponse.get("code")
        if (code is Int && (code == 0)) return true
        return "0" == jsonResponse.get("code")
    }

    /**
     * The jsonResponse argument is not read; only the mode is used. The flag set here is what
     * makes shouldRetryConnection refuse this mode.
     */
    fun handleLoginSuccess(jsonResponse: JSONObject, mode: String) {
        loginPendingModes[mode] = true
        val socket = tradingModeSockets[mode]
        if (socket != null) {
            closeTradingModeSocket(mode)
        }
    }

    /**
     * Balances and positions reach the trade callbacks right away, while order changes are queued
     * and delivered later by the timer. A null Gson result makes the !! throw, and the catch drops
     * the message.
     */
    fun processFuturesUserMessage(jsonResponse: JSONObject, mode: String) {
        try {
            val event = if (jsonResponse.has("action")) jsonResponse.get("action") as String else ""
            val channel = if (jsonResponse.has("arg")) jsonResponse.getJSONObject("arg").get("channel") as String else ""
            val instType = if (jsonResponse.has("arg") && jsonResponse.getJSONObject("arg").has("instType")) jsonResponse.getJSONObject("arg").get("instType") as String else ""
            val instId = if (jsonResponse.has("arg") && jsonResponse.getJSONObject("arg").has("instId")) jsonResponse.getJSONObject("arg").get("instId") as String else ""
            if (jsonResponse.has("data")) {
                val data = jsonResponse.getJSONArray("data")
                if (ACCOUNT_CHANNEL == channel) {
                    val balanceItems: ArrayList<BTGWSFuturesBalanceResponseItem?>? = Gson().fromJson(data.toString(), FuturesBalanceListType().type)
                    // Each balance is sent to each callback in turn, so two coins and two
                    // callbacks make four calls.
                    val balances: ArrayList<KTMarketBalanceItem?> = parseFuturesBalances(balanceItems!!)
                    for (balance in balances) {
                        for (callback in tradeCallbacks) {
                            callback.onBalanceUpdated(balance)
                        }
                    }
                    return
                }
                if (ORDERS_CHANNEL == channel || ORDERS_ALGO_CHANNEL == channel) {
                    val futuresOrder: ArrayList<BTGWSFuturesOrderChangeResponseItem?>? = Gson().fromJson(data.toString(), FuturesOrderChangeListType().type)
                    // A null result, from an unknown instrument or status, queues nothing.
                    val order = parseFuturesOrderChange(futuresOrder!!, mode)
                    if (order != null) addPendingOrderDetail(order)
                    return
                }
                if (POSITION_CHANNEL == channel) {
                    val positions: ArrayList<BTGWSFuturesPositionResponseItem?>? = Gson().fromJson(data.toString(), FuturesPositionListType().type)
                    val position = parseFuturesPosition(positions!!, mode)
                    if (position != null) {
                        for (callback in tradeCallbacks) {
                            callback.onPositionUpdated(position)
                        }
                    }
                    return
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Same flow as the futures handler, without a positions channel; order changes are always
     * parsed with the mode "EXCHANGE".
     */
    fun processSpotUserMessage(jsonResponse: JSONObject) {
        try {
            val event = if (jsonResponse.has("action")) jsonResponse.get("action") as String else ""
            val channel = if (jsonResponse.has("arg")) jsonResponse.getJSONObject("arg").get("channel") as String else ""
            val instType = if (jsonResponse.has("arg") && jsonResponse.getJSONObject("arg").has("instType")) jsonResponse.getJSONObject("arg").get("instType") as String else ""
            val instId = if (jsonResponse.has("arg") && jsonResponse.getJSONObject("arg").has("instId")) jsonResponse.getJSONObject("arg").get("instId") as String else ""
            if (jsonResponse.has("data")) {
                val data = jsonResponse.getJSONArray("data")
                if (ACCOUNT_CHANNEL == channel) {
                    val balanceItems: ArrayList<BTGWSSpotBalanceResponseItem?>? = Gson().fromJson(data.toString(), SpotBalanceListType().type)
                    val balances: ArrayList<KTMarketBalanceItem?> = parseSpotBalances(balanceItems!!)
                    for (balance in balances) {
                        for (callback in tradeCallbacks) {
                            callback.onBalanceUpdated(balance)
                        }
                    }
                    return
                }
                if (ORDERS_CHANNEL == channel || ORDERS_ALGO_CHANNEL == channel) {
                    val spotOrder: ArrayList<BTGWSSpotOrderChangeResponseItem?>? = Gson().fromJson(data.toString(), SpotOrderChangeListType().type)
                    val order = parseSpotOrderChange(spotOrder!!, "EXCHANGE")
                    if (order != null) addPendingOrderDetail(order)
                    return
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * True only between a successful login and the next disconnect, error or close for that mode.
     */
    fun isModeReady(mode: String): Boolean {
        return tradingModeReady.containsKey(mode)
    }

    /**
     * Trade callbacks are cleared first, so the closes below notify nobody and
     * shouldRetryConnection refuses reconnects. stopMarketStream runs before currentInfoItem is
     * cleared, because it needs the item to build the unsubscribe message.
     */
    fun reset() {
        marketCallbacks.clear()
        tradeCallbacks.clear()
        stopMarketStream(currentInfoItem)
        this.connected = false
        closeAllTradingModeSockets()
        tradingModeReady.clear()
        loginPendingModes.clear()
        currentInfoItem = null
        globalPingTimer?.cancel()
        globalPingTimer = null
        modePingTimer?.cancel()
        modePingTimer = null
        booksSubscribed = false
    }

    /**
     * Tears down only the private side. The market stream, currentInfoItem and loginPendingModes
     * are kept.
     */
    fun resetTrading() {
        tradeCallbacks.clear()
        closeAllTradingModeSockets()
        tradingModeReady.clear()
        modePingTimer?.cancel()
        modePingTimer = null
    }

    /**
     * Shuts down the OkHttp dispatcher's executor, evicts pooled connections and closes any cache.
     * The field is not set to null, so a later call repeats this on the same client, and
     * exceptions are ignored.
     */
    fun closeHttpClient() {
        if (httpClient != null) {
            try {
                httpClient!!.dispatcher.executorService.shutdown()
                httpClient!!.connectionPool.evictAll()
                httpClient!!.cache?.close()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Future market subscriptions include books. If an item is current, books is subscribed now;
     * the message is dropped when no market socket is set.
     */
    fun enableBooksSubscription() {
        booksSubscribed = true
        if (currentInfoItem != null) {
            subscribeBooks(currentInfoItem!!)
        }
    }

    /**
     * Future market subscriptions leave books out, and the current item's books channel is
     * unsubscribed if a socket is set.
     */
    fun disableBooksSubscription() {
        booksSubscribed = false
        if (currentInfoItem != null) {
            unsubscribeBooks(currentInfoItem!!)
        }
    }

    /**
     * When no market socket is held, a reconnect is scheduled for the current item before the
     * callback is added. Each such call schedules another one, so two adds while closed launch two
     * connections.
     */
    fun addMarketCallback(callback: MarketCallback) {
        if(!isSocketOpen) resubscribeMarket(currentInfoItem)
        if (!marketCallbacks.contains(callback)) {
            marketCallbacks.add(callback)
        }
    }

    /**
     * Duplicates are ignored. Adding a callback does not open any socket; it only lets later
     * disconnects retry.
     */
    fun addTradeCallback(callback: TradeCallback) {
        if (!tradeCallbacks.contains(callback)) {
            tradeCallbacks.add(callback)
        }
    }

    /**
     * Removing the last callback unsubscribes the channels and stops the stream, which also stops
     * automatic reconnects.
     */
    fun removeMarketCallback(callback: MarketCallback) {
        marketCallbacks.remove(callback)
        if (marketCallbacks.isEmpty()) {
            stopMarketStream(currentInfoItem)
        }
    }

    /**
     * Removing the last trade callback leaves the sockets open, but later disconnects are no
     * longer retried.
     */
    fun removeTradeCallback(callback: TradeCallback) {
        tradeCallbacks.remove(callback)
    }

    /**
     * Delivery happens later, one order per timer tick, and only while tradingActive is false.
     */
    fun addPendingOrderDetail(order: KTOrderDetailItem) {
        pendingOrders.add(order)
    }

    /**
     * Must be called before the OPEN update for that ID is dequeued; otherwise an ordinary OPEN
     * order produces no onOrderOpen.
     */
    fun addPendingClientOrder(clientOrderId: String) {
        pendingClientOrderIds.add(clientOrderId)
    }

    fun setTradingActive(active: Boolean) {
        tradingActive = active
    }

    /**
     * With an open market socket, the old item's channels are unsubscribed and a connection for
     * the new item is scheduled. Without one, the item is only stored, and the connection starts
     * on the next addMarketCallback or foreground event.
     */
    fun changeInfoItem(infoItem: ExchangeInfoItem?) {
        if (isSocketOpen) {
            stopMarketStream(currentInfoItem)
            resubscribeMarket(infoItem)
        }
        currentInfoItem = infoItem
        notifyInfoListeners(infoItem)
    }

    /**
     * null and duplicates are ignored.
     */
    fun addInfoListener(listener: InfoItemListener?) {
        if (listener == null || infoListeners.contains(listener)) return
        infoListeners.add(listener)
    }

    /**
     * A null item is not forwarded.
     */
    private fun notifyInfoListeners(infoItem: ExchangeInfoItem?) {
        if (infoItem == null || infoListeners.isEmpty()) return
        for (listener in infoListeners) {
            listener.onInfoItemChanged(infoItem)
        }
    }

    /**
     * On foreground every account type is reconnected and the market stream reopened for the
     * current item. On background everything is closed; stopMarketStream nulls marketSubscription,
     * so the disconnect handler does not reconnect while the app is in the background.
     */
    fun registerAppStateListener() {
        AppLifecycle.observer.register(object : AppLifecycle.AppLifecycleCallback {
            override fun onForeground() {
                subscribeAllScalpingModes()
                resubscribeMarket(currentInfoItem)
            }

            override fun onBackground() {
                closeAllTradingModeSockets()
                stopMarketStream(currentInfoItem)
            }
        })
    }

    /**
     * Notifies every trade callback on every call, even when the state is unchanged.
     */
    fun setModeConnected(mode: String, connected: Boolean) {
        if (connected) {
            tradingModeReady[mode] = true
        } else {
            tradingModeReady.remove(mode)
        }
        for (callback in tradeCallbacks) {
            callback.onModeChanged(mode, connected)
        }
    }

    /**
     * Only the market stream reacts to connectivity: onLost keeps marketSubscription, so
     * onRestored can reconnect the current item. Private sockets are left to their own disconnect
     * handling.
     */
    fun registerConnectivityListener() {
        NetworkMonitor.getInstance().addCallback(object : NetworkMonitor.NetworkCallback {
            override fun onAvailable() {}
            override fun onRestored() {
                if (marketSubscription != null) {
                    currentInfoItem?.let { scheduleResubscribe(it) }
                }
            }
            override fun onLost() {
                unsubscribeMarketStream()
            }
        })
    }

    /**
     * Dequeues at most one order every 200 ms, so ten queued orders take about two seconds.
     * Nothing cancels this Timer, and while tradingActive is true the queue just grows.
     */
    fun scheduleOrderProcessing() {
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                if (!tradingActive) processPendingOrders()
            }
        }, 0, TICKER_THROTTLE_MS)
    }

    /**
     * Removes one order and routes it by status. Each callback runs in its own coroutine, so the
     * delays below never block the timer thread. Any exception, such as a null order, drops that
     * order.
     */
    fun processPendingOrders() {
        if (pendingOrders.isNotEmpty()) {
            try {
                lastOrderProcessedAt = System.currentTimeMillis()
                val order = pendingOrders.remove()
                when (order!!.status.type) {
                    OrderStatusValue.OPEN -> {
                        // Updates to an existing order go to onOrderPending and skip the
                        // open-order checks below.
                        if (order.isOrderUpdate) {
                            CoroutineScope(Dispatchers.Default).launch {
                                for (callback in tradeCallbacks) {
                                    callback.onOrderPending(order)
                                }
                            }
                            return
                        }
                        // onOrderOpen fires only for IDs registered through addPendingClientOrder,
                        // stop or take-profit limits, OCO orders, or client IDs ending in
                        // "SG_CPT"; other new OPEN orders produce no callback. The remove is a
                        // no-op for unregistered IDs.
                        if (pendingClientOrderIds.contains(order.clientOrderId) || order.isStopOrTakeProfitLimit || order.isOcoOrder || (FormatUtils.isNotEmpty(order.clientOrderId) && order.clientOrderId!!.endsWith("SG_CPT"))) {
                            pendingClientOrderIds.remove(order.clientOrderId)
                            CoroutineScope(Dispatchers.Default).launch {
                                for (callback in tradeCallbacks) {
                                    callback.onOrderOpen(order)
                                }
                            }
                        }
                    }
                    OrderStatusValue.PARTIALLY_FILLED -> {
                        CoroutineScope(Dispatchers.Default).launch {
                            notifyOrderDetail(order)
                        }
                    }
                    // Both waits are checked inside the coroutine. If more orders are queued and
                    // trading is active, delivery waits 250 + 1000 = 1250 ms.
                    OrderStatusValue.FILLED -> {
                        CoroutineScope(Dispatchers.Default).launch {
                            if (pendingOrders.isNotEmpty()) {
                                delay(POSITION_THROTTLE_MS)
                            }
                            if (tradingActive) {
                                delay(ORDER_POLL_DELAY_MS)
                            }
                            for (callback in tradeCallbacks) {
                                callback.onOrderFilled(order)
                            }
                        }
                    }
                    // The parsers only produce CANCELED among these three, but all three take the
                    // same path.
                    OrderStatusValue.EXPIRED, OrderStatusValue.CANCELED, OrderStatusValue.REJECTED -> {
                        CoroutineScope(Dispatchers.Default).launch {
                           notifyExpiredOrder(order)
                        }
                    }
                }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * A price that isn't above 0 is still returned, but it is not stored in MarketStatsStore.
     */
    private fun parseLastTrade(response: BTGLastTradesResponse.LastTradesResponseObject?, tradingMode: String?): KTLastTradeValueItem? {
        var price: Double = FormatUtils.parseDoubleSafe(response!!.price)
        if(price > 0) MarketStatsStore.updateLastPrice(response.symbol, price, tradingMode)
        return KTLastTradeValueItem(price)
    }

    /**
     * Bid, ask and normalized timestamp go through updateTicker; lastPrice is set on the returned
     * item afterwards.
     */
    private fun parseTicker24h(response: BTGTickerResponse.TickerResponseObject?, symbol: String?): KTTicker24hItem {
        var bidPrice: Double = FormatUtils.parseDoubleSafe(response!!.bidPr)
        var askPrice: Double = FormatUtils.parseDoubleSafe(response.askPr)
        var eventTime: Long = FormatUtils.normalizeTimestampSeconds(FormatUtils.parseLongSafe(response.ts))
        val item: KTTicker24hItem = KTTicker24hItem()
            .updateTicker(symbol, bidPrice, askPrice, eventTime)
        item.lastPrice = FormatUtils.parseDoubleSafe(response.lastPr)
        return item
    }

    /**
     * Only mark price, index price and funding rate come from the ticker; the last two constructor
     * arguments are fixed at 0 and 0.0.
     */
    private fun parseMarkInfo(response: BTGTickerResponse.TickerResponseObject?, symbol: String?): KTMarkInfoItem? {
        var markPrice: Double = FormatUtils.parseDoubleSafe(response!!.markPrice)
        var indexPrice: Double = FormatUtils.parseDoubleSafe(response.indexPrice)
        var fundingRate: Double = FormatUtils.parseDoubleSafe(response.fundingRate)
        return KTMarkInfoItem(symbol, markPrice, indexPrice, fundingRate, 0, 0.0)
    }

    /**
     * Expects at least seven columns: time, open, high, low, close, base volume, quote volume.
     * Shorter rows give an empty item. The constructor takes high, low, open, close, quote, base,
     * time, so a row [t, 1, 3, 0.5, 2, 10, 20] yields open 1, high 3, low 0.5, close 2, base 10
     * and quote 20.
     */
    private fun parseKline(kline: ArrayList<String?>?): KTKlineItem {
        if (kline!!.size < 7) {
            return KTKlineItem()
        }
        val timestamp = FormatUtils.parseLongSafe(kline[0])
        val openPrice: Double = FormatUtils.parseDoubleSafe(kline[1])
        val highPrice: Double = FormatUtils.parseDoubleSafe(kline[2])
        val lowPrice: Double = FormatUtils.parseDoubleSafe(kline[3])
        val closePrice: Double = FormatUtils.parseDoubleSafe(kline[4])
        val quoteVolume: Double = FormatUtils.parseDoubleSafe(kline[6])
        val baseVolume: Double = FormatUtils.parseDoubleSafe(kline[5])
        return KTKlineItem(0, highPrice, lowPrice, openPrice, closePrice, quoteVolume, baseVolume, timestamp)
    }

    /**
     * Keys are the raw price strings, and each TreeMap sorts them by numeric value: "9.8" comes
     * before "10.5". Reversing the lists first has no effect on that order, and a
     * repeated price string keeps its last entry. Collections.reverse also changes the response
     * lists in place. When currentContract is null, both sides come back empty.
     */
    private fun parseOrderBook(response: BTGOrderBookResponse.DataResponseObject?, currentContract: ExchangeInfoItem?): KTOrderBookItem? {
        val asks = TreeMap<String, KTOrderBookEntryItem>(compareBy<String> { FormatUtils.parseDoubleSafe(it) })
        val bids = TreeMap<String, KTOrderBookEntryItem>(compareBy<String> { FormatUtils.parseDoubleSafe(it) })
        if (currentContract != null) {
            Collections.reverse(response!!.asks)
            for (ask in response.asks) {
                // The comparator decides key equality, so "10.5" and "10.50" count as one key: the
                // later value replaces the earlier one, and the first key string is kept.
                val price = ask[0]
                val sPrice: Double = FormatUtils.parseDoubleSafe(ask[0])
                val sQuantity: Double = if (currentContract.isFutures) {
                    FormatUtils.parseDoubleSafe(ask[1])
                } else {
                    FormatUtils.parseDoubleSafe(ask[1])
                }
                asks[price] = KTOrderBookEntryItem(sPrice, sQuantity)
            }
            Collections.reverse(response.bids)
            for (bid in response.bids) {
                val price = bid[0]
                val sPrice: Double = FormatUtils.parseDoubleSafe(bid[0])
                val sQuantity: Double = if (currentContract.isFutures) {
                    FormatUtils.parseDoubleSafe(bid[1])
                } else {
                    FormatUtils.parseDoubleSafe(bid[1])
                }
                bids[price] = KTOrderBookEntryItem(sPrice, sQuantity)
            }
        }
        return KTOrderBookItem(asks, bids)
    }

    /**
     * Locked is total minus available; for example, a total of 5 and available 3.5 give locked
     * 1.5. A coin with no currency name fails on asset!!, and the exception drops the whole batch
     * in the caller.
     */
    private fun parseSpotBalances(spotBalances: ArrayList<BTGWSSpotBalanceResponseItem?>): ArrayList<KTMarketBalanceItem?> {
        val items: ArrayList<KTMarketBalanceItem?> = ArrayList()
        for (spotBalance in spotBalances) {
            val symbol = spotBalance!!.coin
            val asset: String? = CurrenciesRepository.getInstance().getCurrencyName(symbol)
            val parsedAsset = symbol!!.lowercase()
            val availableBalance: Double = FormatUtils.parseDoubleSafe(spotBalance.available)
            val walletBalance: Double = FormatUtils.parseDoubleSafe(spotBalance.totalBalance)
            items.add(KTMarketBalanceItem(symbol, asset!!, parsedAsset, available = availableBalance, locked = walletBalance - availableBalance))
        }
        return items
    }

    /**
     * One item per margin coin: its available balance, and its frozen amount as locked. As for
     * spot, an unknown coin drops the whole batch.
     */
    private fun parseFuturesBalances(futuresBalances: ArrayList<BTGWSFuturesBalanceResponseItem?>): ArrayList<KTMarketBalanceItem?> {
        val items: ArrayList<KTMarketBalanceItem?> = ArrayList()
        for (futuresBalance in futuresBalances) {
            val symbol = futuresBalance!!.marginCoin
            val asset: String? = CurrenciesRepository.getInstance().getCurrencyName(symbol)
            val parsedAsset = symbol!!.lowercase()
            val availableBalance: Double = FormatUtils.parseDoubleSafe(futuresBalance.available)
            val lockedBalance: Double = FormatUtils.parseDoubleSafe(futuresBalance.frozen)
            items.add(KTMarketBalanceItem(symbol, asset!!, parsedAsset, available = availableBalance, locked = lockedBalance))
        }
        return items
    }

    /**
     * Only the first position is used, and an instrument unknown to OrdersRepository gives null.
     * Notional is |total| × markPrice; for example, total -2 at mark price 30000 gives 60000. The
     * whole position goes into the both entry, and the long and short entries are set to null.
     */
    private fun parseFuturesPosition(futuresPositions: ArrayList<BTGWSFuturesPositionResponseItem?>, tradingMode: String): KTPositionInfoItem? {
        if (futuresPositions.isEmpty()) return null
        val position = futuresPositions[0]!!
        val currencyPair = position.instId ?: ""
        val contractInfo = OrdersRepository.getDefaultInstance().getExchangeInfo(currencyPair, tradingMode) ?: return null
        val positionEntry: KTPositionInfoEntryItem = KTPositionInfoEntryItem(contractInfo)
        positionEntry.setPositionAmount(position.total ?: "")
        positionEntry.setEntryPrice(position.openPriceAvg ?: "")
        positionEntry.setMargin(position.marginSize ?: "")
        positionEntry.setNotional(FormatUtils.formatPlainValue(FormatUtils.multiplyScaled(Math.abs(FormatUtils.parseDoubleSafe(position.total)), FormatUtils.parseDoubleSafe(position.markPrice))))
        positionEntry.setLeverage(position.leverage ?: "")
        // A positive leverage is reformatted to two decimals; anything else keeps the raw string.
        if (FormatUtils.isPositiveNumber(positionEntry.getLeverage())) {
            positionEntry.setLeverage(FormatUtils.formatWithDecimalsFormat(FormatUtils.parseDoubleSafe(positionEntry.getLeverage()), 2))
        }
        positionEntry.setLiquidationPrice(position.liquidationPrice ?: "")
        positionEntry.setMarkPrice(position.markPrice ?: "")
        positionEntry.setUnrealizedProfit(position.unrealizedPL ?: "")
        // ROE is unrealizedPL / marginSize × 100, or 0 when the margin isn't positive; for
        // example, PL 15 on margin 300 gives 5.
        val roe = FormatUtils.formatPlainValue(if (FormatUtils.isPositiveNumber(position.marginSize)) FormatUtils.multiplyScaled(FormatUtils.divideScaled(FormatUtils.parseDoubleSafe(position.unrealizedPL), FormatUtils.parseDoubleSafe(position.marginSize)), 100.0) else 0.0)

        positionEntry.setRoe(roe)
        positionEntry.setMarginMode(KTMarginModeType(if (position.isCrossedMargin) MarginMode.CROSS else MarginMode.ISOLATED))
        positionEntry.setPositionSide(if (position.isLong) KTPositionSide(PositionSideValue.LONG) else KTPositionSide(PositionSideValue.SHORT))
        val positionItem: KTPositionInfoItem = KTPositionInfoItem(contractInfo)
        positionItem.setBothEntry(positionEntry)
        positionItem.setLongEntry(null)
        positionItem.setShortEntry(null)
        return positionItem
    }

    /**
     * Builds an order from the first change only. It returns null for an unknown instrument or for
     * statuses other than filled, partially filled, live or canceled, and such updates are never
     * queued. An order type other than limit or market keeps the LIMIT default, and a missing
     * force leaves timeInForce unset.
     */
    private fun parseSpotOrderChange(spotOrders: ArrayList<BTGWSSpotOrderChangeResponseItem?>, tradingMode: String): KTOrderDetailItem? {
        if (spotOrders.isEmpty()) return null
        val spotOrder = spotOrders[0]!!
        val currencyPair = spotOrder.instId ?: ""
        val contractInfo = OrdersRepository.getDefaultInstance().getExchangeInfo(currencyPair, tradingMode) ?: return null
        val pricePrecision = contractInfo.allowedPriceDecimals
        val tpSl = spotOrder.hasTriggerPrice()
        val orderSide = KTOrderSide(if (spotOrder.side == "buy") OrderSideValue.BUY else OrderSideValue.SELL)
        var orderStatus: KTOrderStatus
        var orderType: KTOrderType = KTOrderType(OrderTypeValue.LIMIT)
        var timeInForce: KTTimeInForceType
        val orderDetail = KTOrderDetailItem(contractInfo)
        orderDetail.orderId = spotOrder.orderId ?: ""
        orderDetail.clientOrderId = spotOrder.clientOid ?: ""
        when (spotOrder.status) {
            "filled" -> {
                orderStatus = KTOrderStatus(OrderStatusValue.FILLED)
            }
            "partially_filled" -> {
                orderStatus = KTOrderStatus(OrderStatusValue.PARTIALLY_FILLED)
            }
            "live" -> {
                orderStatus = KTOrderStatus(OrderStatusValue.OPEN)
            }
            "canceled", "cancelled" -> {
                orderStatus = KTOrderStatus(OrderStatusValue.CANCELED)
            }
            else -> {
                return null
            }
        }
        orderDetail.status = orderStatus
        when (spotOrder.orderType) {
            "limit" -> {
                orderType = if (tpSl) {
                    // Orders with a trigger price become stop-loss or take-profit types by
                    // comparing the trigger with the last stored price.
                    triggerOrderType(spotOrder.triggerPrice, contractInfo, orderSide.isBuy, true)
                } else {
                    KTOrderType(OrderTypeValue.LIMIT)
                }
            }
            "market" -> {
                orderType = if (tpSl) {
                    triggerOrderType(spotOrder.triggerPrice, contractInfo, orderSide.isBuy, false)
                } else {
                    KTOrderType(OrderTypeValue.MARKET)
                }
            }
        }
        orderDetail.orderType = orderType
        orderDetail.orderSubType = null
        orderDetail.orderSide = orderSide
        val force = spotOrder.force
        if (force != null) {
            when (force) {
                "fok" -> {
                    timeInForce = KTTimeInForceType(TimeInForceValue.FOK)
                }
                "ioc" -> {
                    timeInForce = KTTimeInForceType(TimeInForceValue.IOC)
                }
                else -> {
                    timeInForce = KTTimeInForceType(TimeInForceValue.GTC)
                }
            }
            orderDetail.timeInForce = timeInForce
        }
        // Trigger orders use size, market-like buys use notional, and all other orders use
        // newSize. isMarketLike and isBuy depend on orderType and orderSide, which is why those
        // are set first.
        val tradeAmount = if (tpSl) {
            spotOrder.size
        } else if (orderDetail.isMarketLike && orderDetail.isBuy) {
            spotOrder.notional
        } else {
            spotOrder.newSize
        }
        orderDetail.amount = tradeAmount?.let { FormatUtils.formatNumericValue(it) } ?: ""
        // isFilled depends on the status set above.
        if (orderDetail.isFilled) {
            orderDetail.filledAmount = orderDetail.amount
            orderDetail.executedPrice = spotOrder.priceAvg?.let { FormatUtils.formatParsedPrecision(it, pricePrecision) } ?: ""
        }
        orderDetail.stopPrice = spotOrder.triggerPrice?.let { FormatUtils.formatParsedPrecision(it, pricePrecision) } ?: ""
        // Price falls back from a positive executePrice to a positive price, and then to priceAvg.
        val orderPrice =
            if(FormatUtils.isPositiveNumber(spotOrder.executePrice)) {
                spotOrder.executePrice
            } else if(FormatUtils.isPositiveNumber(spotOrder.price)) {
                spotOrder.price
            } else {
                spotOrder.priceAvg
            }
        orderDetail.price = orderPrice?.let { FormatUtils.formatParsedPrecision(it, pricePrecision) } ?: ""
        // The total is computed from effectivePrice × amount only when totalValue2 is 0.0.
        if(orderDetail.totalValue2 == 0.0)
            orderDetail.total = FormatUtils.formatPlainValue(FormatUtils.multiplyScaled(orderDetail.effectivePrice, orderDetail.amountValue))
        orderDetail.updateDate = FormatUtils.formatTimestampString(spotOrder.uTime) ?: ""
        if(orderDetail.isOpen) {
            orderDetail.startDate = FormatUtils.formatTimestampString(spotOrder.cTime) ?: ""
        } else if(orderDetail.isFilled) {
            orderDetail.finishDate = FormatUtils.formatTimestampString(spotOrder.uTime) ?: ""
        }
        // A buy stop loss triggers at or above its stop price and a buy take profit at or below
        // it; sells reverse both signs.
        orderDetail.stopSign = when (orderDetail.orderType.type) {
            OrderTypeValue.STOP_LOSS, OrderTypeValue.STOP_LOSS_LIMIT -> if (orderDetail.isBuy) ">=" else "<="
            OrderTypeValue.TAKE_PROFIT, OrderTypeValue.TAKE_PROFIT_LIMIT -> if (orderDetail.isBuy) "<=" else ">="
            else -> ""
        }
        orderDetail.feeAmount = spotOrder.fee?.let { FormatUtils.formatNumericValue(it) } ?: ""
        orderDetail.feeAsset = spotOrder.feeCoin?.let { FormatUtils.formatNumericValue(it) } ?: ""
        return orderDetail
    }

    /**
     * Same mapping as the spot parser, with three differences: "executed" also counts as open and
     * "fail_execute" as canceled, the amount is always size, and isTaker is set to false.
     */
    private fun parseFuturesOrderChange(futuresOrders: ArrayList<BTGWSFuturesOrderChangeResponseItem?>, tradingMode: String): KTOrderDetailItem? {
        if (futuresOrders.isEmpty()) return null
        val futuresOrder = futuresOrders[0]!!
        val currencyPair = futuresOrder.instId ?: ""
        val contractInfo = OrdersRepository.getDefaultInstance().getExchangeInfo(currencyPair, tradingMode) ?: return null
        val pricePrecision = contractInfo.allowedPriceDecimals
        val tpSl = futuresOrder.hasTriggerPrice()
        val orderSide = KTOrderSide(if (futuresOrder.side == "buy") OrderSideValue.BUY else OrderSideValue.SELL)
        var orderStatus: KTOrderStatus
        var orderType: KTOrderType = KTOrderType(OrderTypeValue.LIMIT)
        var timeInForce: KTTimeInForceType
        val orderDetail = KTOrderDetailItem(contractInfo)
        orderDetail.orderId = futuresOrder.orderId ?: ""
        orderDetail.clientOrderId = futuresOrder.clientOid ?: ""
        when (futuresOrder.status) {
            "filled" -> {
                orderStatus = KTOrderStatus(OrderStatusValue.FILLED)
            }
            "partially_filled" -> {
                orderStatus = KTOrderStatus(OrderStatusValue.PARTIALLY_FILLED)
            }
            "executed", "live" -> {
                orderStatus = KTOrderStatus(OrderStatusValue.OPEN)
            }
            "canceled", "cancelled", "fail_execute" -> {
                orderStatus = KTOrderStatus(OrderStatusValue.CANCELED)
            }
            else -> {
                return null
            }
        }
        orderDetail.status = orderStatus
        when (futuresOrder.orderType) {
            "limit" -> {
                orderType = if (tpSl) {
                    triggerOrderType(futuresOrder.triggerPrice, contractInfo, orderSide.isBuy, true)
                } else {
                    KTOrderType(OrderTypeValue.LIMIT)
                }
            }
            "market" -> {
                orderType = if (tpSl) {
                    triggerOrderType(futuresOrder.triggerPrice, contractInfo, orderSide.isBuy, false)
                } else {
                    KTOrderType(OrderTypeValue.MARKET)
                }
            }
        }
        orderDetail.orderType = orderType
        orderDetail.orderSubType = null
        orderDetail.orderSide = orderSide
        val force = futuresOrder.force
        if (force != null) {
            when (force) {
                "fok" -> {
                    timeInForce = KTTimeInForceType(TimeInForceValue.FOK)
                }
                "ioc" -> {
                    timeInForce = KTTimeInForceType(TimeInForceValue.IOC)
                }
                else -> {
                    timeInForce = KTTimeInForceType(TimeInForceValue.GTC)
                }
            }
            orderDetail.timeInForce = timeInForce
        }
        val tradeSize = futuresOrder.size
        orderDetail.amount = tradeSize?.let { FormatUtils.formatNumericValue(it) } ?: ""
        if (orderDetail.isFilled) {
            orderDetail.filledAmount = orderDetail.amount
            orderDetail.executedPrice = futuresOrder.priceAvg?.let { FormatUtils.formatParsedPrecision(it, pricePrecision) } ?: ""
        }
        orderDetail.stopPrice = futuresOrder.triggerPrice?.let { FormatUtils.formatParsedPrecision(it, pricePrecision) } ?: ""
        val orderPrice =
            if(FormatUtils.isPositiveNumber(futuresOrder.executePrice)) {
                futuresOrder.executePrice
            } else if(FormatUtils.isPositiveNumber(futuresOrder.price)) {
                futuresOrder.price
            } else {
                futuresOrder.priceAvg
            }
        orderDetail.price = orderPrice?.let { FormatUtils.formatParsedPrecision(it, pricePrecision) } ?: ""
        if(orderDetail.totalValue2 == 0.0)
            orderDetail.total = FormatUtils.formatPlainValue(FormatUtils.multiplyScaled(orderDetail.effectivePrice, orderDetail.amountValue))
        orderDetail.updateDate = FormatUtils.formatTimestampString(futuresOrder.uTime) ?: ""
        if(orderDetail.isOpen) {
            orderDetail.startDate = FormatUtils.formatTimestampString(futuresOrder.cTime) ?: ""
        } else if(orderDetail.isFilled) {
            orderDetail.finishDate = FormatUtils.formatTimestampString(futuresOrder.uTime) ?: ""
        }
        orderDetail.stopSign = when (orderDetail.orderType.type) {
            OrderTypeValue.STOP_LOSS, OrderTypeValue.STOP_LOSS_LIMIT -> if (orderDetail.isBuy) ">=" else "<="
            OrderTypeValue.TAKE_PROFIT, OrderTypeValue.TAKE_PROFIT_LIMIT -> if (orderDetail.isBuy) "<=" else ">="
            else -> ""
        }
        orderDetail.feeAmount = futuresOrder.fee?.let { FormatUtils.formatNumericValue(it) } ?: ""
        orderDetail.feeAsset = futuresOrder.feeCoin?.let { FormatUtils.formatNumericValue(it) } ?: ""
        orderDetail.isTaker = false
        return orderDetail
    }

    // Classifies a trigger order as stop loss or take profit by comparing its trigger with the last stored price
    private fun triggerOrderType(triggerPrice: String?, contractInfo: ExchangeInfoItem, isBuy: Boolean, isLimit: Boolean): KTOrderType {
        // Equal prices count as at or above. For example, with a stored price of 100 and a trigger
        // of 105, a buy is a stop loss and a sell is a take profit.
        val trigger = FormatUtils.parseDoubleSafe(triggerPrice)
        val storedPrice = MarketStatsStore.getPrice(contractInfo.symbol, contractInfo.tradingMode)
        val orderType: OrderTypeValue = if (isBuy) {
            if (trigger >= storedPrice) {
                if (isLimit) OrderTypeValue.STOP_LOSS_LIMIT else OrderTypeValue.STOP_LOSS
            } else {
                if (isLimit) OrderTypeValue.TAKE_PROFIT_LIMIT else OrderTypeValue.TAKE_PROFIT
            }
        } else {
            if (trigger >= storedPrice) {
                if (isLimit) OrderTypeValue.TAKE_PROFIT_LIMIT else OrderTypeValue.TAKE_PROFIT
            } else {
                if (isLimit) OrderTypeValue.STOP_LOSS_LIMIT else OrderTypeValue.STOP_LOSS
            }
        }
        return KTOrderType(orderType)
    }

    /**
     * Key and message are encoded as UTF-8. Android's Base64.DEFAULT inserts line breaks, which
     * are removed so the signature stays on one line. Any exception returns an empty string.
     */
    private fun hmacSha256Base64(input: String, key: String): String {
        try {
            val mac: Mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key.toByteArray(charset("UTF-8")), "HmacSHA256"))
            return Base64.encodeToString(mac.doFinal(input.toByteArray(charset("UTF-8"))), Base64.DEFAULT).replace("\n", "")
        } catch (e: Exception) {
            return ""
        }
    }
}
