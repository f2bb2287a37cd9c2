/*
 * Sends trading requests to an ApiResponseMapper and wraps each result in a Resource. Each request
 * is routed by its trading-mode string: "EXCHANGE" goes to the spot calls, "FUTURES" and
 * "FUT_USDC" go to the futures calls. Calls that need an account first fill in missing credentials
 * from AppSettings, and fail with ERROR_CODE_1002 when those are not valid. One shared
 * KTMarketParametersItem holds margin mode, position mode and leverage. loadMarketParameters
 * rebuilds it, the futures update methods change it, and balance and leverage requests read from
 * it, so the values they send depend on which of those calls ran last. The companion object tracks
 * the rate-limit countdown and sorts order lists.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import android.os.Bundle
import app.util.AnalyticsLogger
import app.util.AppConstants
import app.util.FormatUtils
import app.util.StringResources
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.network.domain.ApiResponseMapper
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTClosedPositionDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAllTickersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlinesList
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradesList
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLeverageItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarkInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalancesItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketInfoType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketParametersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailInfoItemValueType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTUpdateOrderResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTUserUUIDItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTWalletItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTAllTickersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCancelOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCheckAPICredentialsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedPositionsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTEmptyResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetAllLeverageItemsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetPositionInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTKlinesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTLastTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarkInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarketBalancesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarketInfoItemRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarketParametersItemRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderBookRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionModeType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTicker24hRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateLeverageRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateMarginModeRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdatePositionModeRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTWalletRequest
import settings.AccountSettings
import settings.AppSettings

/**
 * Calls on one instance share the three fields below. The market-data, wallet, order and position
 * methods all pass the current test-mode flag to networkService. Private endpoints may change the
 * request object they receive by setting its credentials on it.
 */
class TradingRepository(internal val networkService: ApiResponseMapper) {
	/**
	 * Set only by getPositionInfo after a successful fetch, and reset to null by clearCache.
	 */
	private var futuresPositionInfo: KTPositionInfoItem? = null
	private var cachedPositionInfo: KTPositionInfoItem? = null
	/**
	 * Starts as an empty item. loadMarketParameters replaces it as its first step.
	 * updateFuturesPositionMode, updateFuturesMarginMode and updateFuturesLeverage change it in
	 * place.
	 */
	private var marketParameters = KTMarketParametersItem()

	/**
	 * Sends one analytics event per order. The event name is chosen from the trading mode, matched
	 * without regard to case, so "margin_iso" gives "trade_margin_iso". A null or unknown mode
	 * compares false against every branch and falls back to "trade_exchange".
	 */
	private fun trackTradeEvent(
		symbolTradingMode: String?,
		inputCurrency: String,
		outputCurrency: String,
		amount1: Double,
		amount2: Double,
		tradeSide: String
	) {
		val eventName = when {
			symbolTradingMode.equals("EXCHANGE", ignoreCase = true) -> "trade_exchange"
			symbolTradingMode.equals("MARGIN", ignoreCase = true) -> "trade_margin"
			symbolTradingMode.equals("MARGIN_ISO", ignoreCase = true) -> "trade_margin_iso"
			symbolTradingMode.equals("FUTURES", ignoreCase = true) -> "trade_futures"
			symbolTradingMode.equals("FUT_COIN_M", ignoreCase = true) -> "trade_futures_cm"
			else -> "trade_exchange"
		}
		// The pair is written output first, so reportOrders, which passes market as outputCurrency
		// and tradingMarket as inputCurrency, gives "BTC-USDT" for market "BTC" and trading market
		// "USDT".
		val symbol = "$outputCurrency-$inputCurrency"
		val bundle = Bundle()
		bundle.putString("symbol", symbol)
		bundle.putDouble("amount", amount1)
		bundle.putDouble("total", amount2)
		bundle.putString("type", tradeSide)
		// The event goes through AnalyticsLogger using the application context that
		// TradingRepository2 supplies.
		AnalyticsLogger.logEventInternal(TradingRepository2.getAppContext(), eventName, bundle)
	}

	/**
	 * Read from AppSettings on every access rather than stored, so turning test mode on or off
	 * affects the very next call's network request and credential lookup.
	 */
	val isTestMode: Boolean
		get() = AppSettings.getInstance().isTestModeEnabled()

	/**
	 * Picks the spot or futures order-book fetch. A trading mode other than the three handled ones
	 * gets a successful empty book instead of a failure.
	 */
	suspend fun getOrderBook(request: KTOrderBookRequest): Resource<KTOrderBookItem> {
		return when (request.infoItem.tradingMode) {
			"EXCHANGE" -> getExchangeOrderBook(request)
			"FUT_USDC", "FUTURES" -> getFuturesOrderBook(request)
			else -> Resource.Success(KTOrderBookItem())
		}
	}

	suspend fun getFuturesOrderBook(request: KTOrderBookRequest): Resource<KTOrderBookItem> {
		return networkService.fetchOrderBook(request, isTestMode)
	}

	suspend fun getExchangeOrderBook(request: KTOrderBookRequest): Resource<KTOrderBookItem> {
		return networkService.fetchOrderBookRaw(request, isTestMode)
	}

	/**
	 * Routes to the recent-trades fetch for spot or futures. Unhandled modes get an empty
	 * successful list.
	 */
	suspend fun getLastTrades(request: KTLastTradesRequest): Resource<KTLastTradesList> {
		return when (request.infoItem.tradingMode) {
			"EXCHANGE" -> getExchangeLastTrades(request)
			"FUT_USDC", "FUTURES" -> getFuturesLastTrades(request)
			else -> Resource.Success(KTLastTradesList())
		}
	}

	suspend fun getFuturesLastTrades(request: KTLastTradesRequest): Resource<KTLastTradesList> {
		return networkService.fetchLastTrades(request, isTestMode)
	}

	suspend fun getExchangeLastTrades(request: KTLastTradesRequest): Resource<KTLastTradesList> {
		return networkService.fetchRecentTrades(request, isTestMode)
	}

	/**
	 * Routes to the spot or futures candle fetch. Unhandled modes get an empty successful list.
	 */
	suspend fun getKlines(request: KTKlinesRequest): Resource<KTKlinesList> {
		return when (request.infoItem.tradingMode) {
			"EXCHANGE" -> getExchangeKlines(request)
			"FUT_USDC", "FUTURES" -> getFuturesKlines(request)
			else -> Resource.Success(KTKlinesList())
		}
	}

	/**
	 * Reads the mode from the request itself, not from an infoItem, and routes to the ticker fetch
	 * that takes no market flag.
	 */
	suspend fun getAllTickers(request: KTAllTickersRequest): Resource<KTAllTickersItem> {
		return when (request.tradingMode) {
			"EXCHANGE" -> getExchangeAllTickers(request)
			"FUT_USDC", "FUTURES" -> getFuturesAllTickers(request)
			else -> Resource.Success(KTAllTickersItem())
		}
	}

	/**
	 * Like getAllTickers, but passes isTradingMarket through to the fetch variants that take it.
	 */
	suspend fun getAllTickersByMode(
		request: KTAllTickersRequest,
		isTradingMarket: Boolean = true
	): Resource<KTAllTickersItem> {
		when (request.tradingMode) {
			"EXCHANGE" -> return getExchangeAllTickersByFlag(request, isTradingMarket)
			"FUT_USDC", "FUTURES" -> return getFuturesUsdcAllTickers(request, isTradingMarket)
			else -> return Resource.Success(KTAllTickersItem())
		}
	}

	suspend fun getFuturesKlines(request: KTKlinesRequest): Resource<KTKlinesList> {
		return networkService.fetchFuturesKlines(request, isTestMode)
	}

	suspend fun getExchangeKlines(request: KTKlinesRequest): Resource<KTKlinesList> {
		return networkService.fetchSpotKlines(request, isTestMode)
	}

	suspend fun getTicker24h(request: KTTicker24hRequest): Resource<KTTicker24hItem> {
		return when (request.infoItem.tradingMode) {
			"EXCHANGE" -> getExchangeTicker24h(request)
			"FUT_USDC", "FUTURES" -> getFuturesTicker24h(request)
			else -> Resource.Success(KTTicker24hItem())
		}
	}

	suspend fun getExchangeTicker24h(request: KTTicker24hRequest): Resource<KTTicker24hItem> {
		return networkService.fetch24hTickerRemote(request, isTestMode)
	}

	suspend fun getFuturesTicker24h(request: KTTicker24hRequest): Resource<KTTicker24hItem> {
		return networkService.fetch24hTicker(request, isTestMode)
	}

	/**
	 * Passes refresh through to the spot or futures balance fetch. Unhandled modes get an empty
	 * successful item.
	 */
	suspend fun getMarketBalances(request: KTMarketBalancesRequest, refresh: Boolean): Resource<KTMarketBalancesItem> {
		return when (request.infoItem.tradingMode) {
			"EXCHANGE" -> getExchangeMarketBalances(request, refresh)
			"FUT_USDC", "FUTURES" -> getFuturesMarketBalances(request, refresh)
			else -> Resource.Success(KTMarketBalancesItem())
		}
	}

	/**
	 * Builds credentials only when the request has none, and stores them on the request, so a
	 * reused request keeps them. Margin mode is copied from marketParameters, so it reflects the
	 * last loadMarketParameters or updateFuturesMarginMode on this instance. Before either of
	 * those runs, it holds the default item's value.
	 */
	suspend fun getFuturesMarketBalances(request: KTMarketBalancesRequest, refresh: Boolean): Resource<KTMarketBalancesItem> {
		val permissions: APICredentials
		if (!request.hasCredentials()) {
			permissions = getApiCredentials(request.infoItem.tradingMode)
			if (!permissions.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permissions
		}
		request.marginMode = marketParameters.marginMode
		return networkService.fetchFuturesMarketBalances(request, isTestMode, refresh)
	}

	/**
	 * Same credential step as the futures variant, but no margin mode is attached before the
	 * fetch.
	 */
	suspend fun getExchangeMarketBalances(request: KTMarketBalancesRequest, refresh: Boolean): Resource<KTMarketBalancesItem> {
		val permissions: APICredentials
		if (!request.hasCredentials()) {
			permissions = getApiCredentials(request.infoItem.tradingMode)
			if (!permissions.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permissions
		}
		return networkService.fetchExchangeMarketBalances(request, isTestMode, refresh)
	}

	/**
	 * Only the futures modes fetch mark data. "EXCHANGE" and unknown modes both get an empty
	 * successful item.
	 */
	suspend fun getMarkInfo(request: KTMarkInfoRequest): Resource<KTMarkInfoItem> {
		return when (request.infoItem.tradingMode) {
			"EXCHANGE" -> Resource.Success(KTMarkInfoItem())
			"FUT_USDC", "FUTURES" -> getFuturesMarkInfo(request)
			else -> Resource.Success(KTMarkInfoItem())
		}
	}

	suspend fun getFuturesMarkInfo(request: KTMarkInfoRequest): Resource<KTMarkInfoItem> {
		return networkService.fetchMarkInfo(request, isTestMode)
	}

	/**
	 * Copies each ticker entry into a new KTAllTickersItem. A failed fetch is not passed on: the
	 * result is still Success, holding an empty item.
	 */
	suspend fun getFuturesAllTickers(request: KTAllTickersRequest): Resource<KTAllTickersItem> {
		val dataList = KTAllTickersItem()
		val response = networkService.fetchAllFuturesTickers(request, isTestMode)
		if (response is Resource.Success) {
			for (entry in response.value.tickers.entries) {
				dataList.addTicker(entry.key, entry.value)
			}
		}
		return Resource.Success(dataList)
	}

	/**
	 * Same copy-and-wrap pattern as getFuturesAllTickers, using the fetch that takes
	 * isTradingMarket. A failed fetch also yields Success with no tickers.
	 */
	suspend fun getFuturesUsdcAllTickers(
		request: KTAllTickersRequest,
		isTradingMarket: Boolean
	): Resource<KTAllTickersItem> {
		val allTickers = KTAllTickersItem()
		val response = networkService.getAllFuturesTickers(request, isTestMode, isTradingMarket)
		if (response is Resource.Success) {
			for (entry in response.value.tickers.entries) {
				allTickers.addTicker(entry.key, entry.value)
			}
		}
		return Resource.Success(allTickers)
	}

	suspend fun getAllLeverageItems(
		request: KTGetAllLeverageItemsRequest,
		isTradingMarket: Boolean = true
	): Resource<*> {
		// The response is never assigned, so every call fails.
		throw UninitializedPropertyAccessException("lateinit property response has not been initialized")
	}

	/**
	 * Spot counterpart of getFuturesAllTickers. A failed fetch gives an empty successful item.
	 */
	suspend fun getExchangeAllTickers(request: KTAllTickersRequest): Resource<KTAllTickersItem> {
		val allTickers = KTAllTickersItem()
		val response = networkService.fetchAllSpotTickers(request, isTestMode)
		if (response is Resource.Success) {
			for (entry in response.value.tickers.entries) {
				allTickers.addTicker(entry.key, entry.value)
			}
		}
		return Resource.Success(allTickers)
	}

	/**
	 * Spot counterpart of getFuturesUsdcAllTickers, passing isTradingMarket to the fetch. A failed
	 * fetch gives an empty successful item.
	 */
	suspend fun getExchangeAllTickersByFlag(
		request: KTAllTickersRequest,
		isTradingMarket: Boolean
	): Resource<KTAllTickersItem> {
		val allTickers = KTAllTickersItem()
		val response = networkService.getAllSpotTickers(request, isTestMode, isTradingMarket)
		if (response is Resource.Success) {
			for (entry in response.value.tickers.entries) {
				allTickers.addTicker(entry.key, entry.value)
			}
		}
		return Resource.Success(allTickers)
	}

	/**
	 * Reads the trading mode from the request directly and routes to the spot or futures wallet
	 * call.
	 */
	suspend fun getWallet(request: KTWalletRequest): Resource<KTWalletItem> {
		return when (request.tradingMode) {
			"EXCHANGE" -> getExchangeWallet(request)
			"FUT_USDC", "FUTURES" -> getFuturesWallet(request)
			else -> Resource.Success(KTWalletItem())
		}
	}

	/**
	 * Fills missing credentials using request.tradingMode, then fetches the futures wallet.
	 */
	suspend fun getFuturesWallet(request: KTWalletRequest): Resource<KTWalletItem> {
		val permissions: APICredentials
		if (!request.hasCredentials()) {
			permissions = getApiCredentials(request.tradingMode)
			if (!permissions.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permissions
		}
		return networkService.fetchWallet(request, isTestMode)
	}

	/**
	 * Same credential step, then fetches the spot wallet through fetchWalletRequest.
	 */
	suspend fun getExchangeWallet(request: KTWalletRequest): Resource<KTWalletItem> {
		val permissions: APICredentials
		if (!request.hasCredentials()) {
			permissions = getApiCredentials(request.tradingMode)
			if (!permissions.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permissions
		}
		return networkService.fetchWalletRequest(request, isTestMode)
	}

	/**
	 * Does not look at the trading mode; every request goes to the futures closed-positions call.
	 */
	suspend fun getClosedPositions(request: KTClosedPositionsRequest): Resource<ArrayList<KTClosedPositionDetailItem>> {
		return getFuturesClosedPositions(request)
	}

	/**
	 * Unlike most methods here, this replaces the request's credentials even if it already has
	 * some, using the mode's current settings.
	 */
	suspend fun getFuturesPositionInfo(request: KTGetPositionInfoRequest): Resource<KTPositionInfoItem> {
		val permissions = getApiCredentials(request.infoItem.tradingMode)
		if (!permissions.isValid) {
			return Resource.Failure(GenericError("ERROR_CODE_1002"))
		}
		request.credentials = permissions
		return networkService.fetchFuturesMarginPosition(
			request,
			isTestMode,
			true
		)
	}

	/**
	 * Uses the exchange currently selected in AppSettings.
	 */
	fun getApiCredentials(tradingMode: String): APICredentials {
		return buildCredentials(tradingMode, AppSettings.getInstance().getSelectedExchangeId())
	}

	/**
	 * Key, secret and passphrase are looked up by exchange id and by the current test-mode flag,
	 * so test and live keys are kept apart. The broker id from settings is set on the credentials
	 * after they are built.
	 */
	fun buildCredentials(tradingMode: String, apiCode: Int): APICredentials {
		val actualApiCode = AppSettings.getInstance().getSelectedExchangeId()
		val apiKey = AppSettings.getInstance().getApiKey(actualApiCode, isTestMode)
		val apiSecret = AppSettings.getInstance().getApiSecret(actualApiCode, isTestMode)
		val apiPass = AppSettings.getInstance().getPassphrase(actualApiCode, isTestMode)
		val permissions = APICredentials(apiKey, apiSecret, apiPass, tradingMode, actualApiCode)
		val brokerId = AppSettings.getInstance().getBrokerId()
		permissions.brokerId = brokerId
		return permissions
	}

	/**
	 * Runs two separate steps over the placed orders: a trade-sharing log behind several settings,
	 * then per-order tracking and an analytics event.
	 */
	suspend fun reportOrders(resultList: ArrayList<KTOrderDetailItem>) {
		val enabledLogs = AppSettings.getInstance().isTradeLoggingEnabled()
		val blockTrading = AppSettings.getInstance().isTradeSharingEnabled()
		val ignorePassword = AppSettings.getInstance().isTradeSharingPaused()
		// The sharing switch comes from AccountSettings when account-level sharing is used, and
		// otherwise from the app-level setting.
		val shareTrades = if (AppSettings.getInstance().useAccountTradeSharing()) {
			AccountSettings.getInstance().isTradeSharingEnabled()
		} else {
			blockTrading
		}
		val showAdvLogs = AppSettings.getInstance().isTradeSharingAllowed()
		// The count limit is checked once, before the loop, so a whole batch is logged even if
		// that passes the limit. For example, with a limit of 10 and 9 already logged, a batch of
		// 3 orders is logged in full.
		if (enabledLogs && shareTrades && showAdvLogs && !ignorePassword &&
			TradeLogger.getInstance().getLoggedCount() < AppSettings.getInstance().getTradeSharingLimit()
		) {
			// Each order is logged with a lowercase "buy" or "sell", along with its market names,
			// price, amount, id and mode.
			for (item in resultList) {
				val isBuy = item.isBuy
				val action = if (isBuy) "buy" else "sell"
				TradeLogger.getInstance().logTrade(
					item.infoItem.tradingMarket,
					item.infoItem.market,
					item.infoItem.symbol,
					item.price,
					item.amount,
					action,
					item.orderId,
					item.infoItem.tradingMode
				)
			}
		}
		// This loop runs for every order, whether or not the sharing step above ran. The tracking
		// settings are read again for each item.
		for (item in resultList) {
			if (AppSettings.getInstance().isOrderTrackingEnabled() && AppSettings.getInstance().isTradeLoggingEnabled()) {
				// Tracking uses uppercase "BUY" or "SELL", unlike the lowercase action sent to
				// TradeLogger above.
				val actualAction = if (item.isBuy) "BUY" else "SELL"
				OrderTracker.getInstance().trackOrder(
					item.orderId,
					item.infoItem.symbol,
					item.infoItem.tradingMode,
					actualAction,
					item.orderType.type.toString(),
					item.price,
					item.amount,
					item.stopPrice,
					-1
				)
			}
			// The analytics step is wrapped so that an exception for one order neither stops the
			// remaining orders nor reaches placeOrder.
			try {
				val tradeSide = if (item.isBuy) "BUY" else "SELL"
				val symbolTradingMode = item.infoItem.tradingMode
				val inputCurrency = item.infoItem.tradingMarket
				val outputCurrency = item.infoItem.market
				// amountValue becomes the event's "amount" and totalValue2 becomes its "total".
				trackTradeEvent(
					symbolTradingMode,
					inputCurrency,
					outputCurrency,
					item.amountValue,
					item.totalValue2,
					tradeSide
				)
			} catch (ignored: Exception) {
			}
		}
	}

	/**
	 * Fills missing credentials, then hands the request and an empty list to OpenOrdersLoader,
	 * which works through this repository.
	 */
	suspend fun getFuturesOpenOrders(request: KTOpenOrdersRequest): Resource<ArrayList<KTOrderDetailItem>> {
		val permissions: APICredentials
		if (!request.hasCredentials()) {
			permissions = getApiCredentials(request.infoItem.tradingMode)
			if (!permissions.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permissions
		}
		val orderList = ArrayList<KTOrderDetailItem>()
		// Fills orderList; a failed load is stored in the loader's failure.
		val loader = OpenOrdersLoader(this@TradingRepository, request, orderList)
		loader.load()
		// A failure from the loader wins, so any orders already collected in orderList are
		// dropped when the load fails.
		val foundStubs = loader.failure
		return foundStubs ?: Resource.Success(orderList)
	}

	/**
	 * Builds the order detail rows in a fixed order: status, id, and size as amount, then " / ",
	 * then filled amount. Then come the rows that depend on whether the order has a finish date.
	 * The last row is always order-in-session.
	 */
	fun buildOrderDetailInfo(order: KTOrderDetailItem): ArrayList<KTOrderDetailInfoItem> {
		val details = ArrayList<KTOrderDetailInfoItem>()
		details.add(
			KTOrderDetailInfoItem(
				AppConstants.OrderDetailInfoType.STATUS,
				order.status.label
			)
		)
		details.add(KTOrderDetailInfoItem(AppConstants.OrderDetailInfoType.ORDER_ID, order.orderId))
		details.add(
			KTOrderDetailInfoItem(
				AppConstants.OrderDetailInfoType.SIZE_FILLED,
				"${order.amount} / ${order.filledAmount}"
			)
		)
		// A finished order shows only its fee amount and fee asset. The open-order rows in the
		// else branch are left out.
		if (order.hasFinishDate()) {
			details.add(
				KTOrderDetailInfoItem(
					AppConstants.OrderDetailInfoType.FEES,
					"${order.feeAmount} ${order.feeAsset}"
				)
			)
		} else {
			// The time-in-force row is added only when the order has one.
			order.timeInForce?.let {
				details.add(
					KTOrderDetailInfoItem(
						AppConstants.OrderDetailInfoType.TIME_IN_FORCE,
						it.label
					)
				)
			}
			for (parameter in order.parameters) {
				when (parameter.type) {
					// Adds one "yes" row for each POST_ONLY parameter. All other parameter types
					// add nothing.
					AppConstants.OrderParameterValue.POST_ONLY -> details.add(
						KTOrderDetailInfoItem(
							AppConstants.OrderDetailInfoType.POST_ONLY,
							StringResources.getString(R.string.yes)
						)
					)
					else -> Unit
				}
			}
			// Orders marked as market-like have no limit-price row.
			if (!order.isMarketLike) {
				details.add(
					KTOrderDetailInfoItem(
						AppConstants.OrderDetailInfoType.LIMIT, order
							.price
					)
				)
			}
			// For an open order, the reduce-only row always shows the "no" string, whatever the
			// order holds.
			details.add(
				KTOrderDetailInfoItem(
					AppConstants.OrderDetailInfoType.REDUCE_ONLY,
					StringResources.getString(R.string.no)
				)
			)
		}
		// Shown as a button value: "true" with the negative-red attribute, "false" with the
		// positive-green one.
		details.add(
			if (order.orderInSession) KTOrderDetailInfoItem(
				AppConstants.OrderDetailInfoType.ORDER_IN_SESSION,
				"true",
				R.attr.negativeRed,
				KTOrderDetailInfoItemValueType.BUTTON
			)
			else KTOrderDetailInfoItem(
				AppConstants.OrderDetailInfoType.ORDER_IN_SESSION,
				"false",
				R.attr.positiveGreen,
				KTOrderDetailInfoItemValueType.BUTTON
			)
		)
		return details
	}

	/**
	 * Edits an order by cancelling the old one and then placing the new one. Both of those calls
	 * check read-only mode again.
	 */
	suspend fun updateOrder(orderRequest: KTUpdateOrderRequest): Resource<KTUpdateOrderResponse> {
		if (AppSettings.getInstance().isReadOnlyMode()) {
			return Resource.Failure(GenericError("ERROR_CODE_6000"))
		}
		val result = KTUpdateOrderResponse()
		val cancelResult = cancelOrder(KTCancelOrderRequest(orderRequest.orderDetail))
		// If the cancel fails, the result is a Success with an empty response and no
		// canceledOrder, not a Failure.
		if (cancelResult is Resource.Failure) {
			return Resource.Success(KTUpdateOrderResponse())
		}
		// Set only once the cancel has succeeded, so a caller can tell the old order is gone.
		result.canceledOrder = orderRequest.orderDetail
		// If this placement fails, the old order has already been cancelled, and the caller gets
		// ERROR_CODE_3000.
		val placeResult = placeOrder(orderRequest.newOrder)
		if (placeResult is Resource.Success) {
			for (item in placeResult.value) {
				result.addOrder(item)
			}
		} else if (placeResult is Resource.Failure) {
			return Resource.Failure(GenericError("ERROR_CODE_3000"))
		}
		return Resource.Success(result)
	}

	/**
	 * Unlike the market-data methods, an unhandled mode here is a Failure with a default
	 * GenericError.
	 */
	suspend fun getOpenOrders(request: KTOpenOrdersRequest): Resource<ArrayList<KTOrderDetailItem>> {
		return when (request.infoItem.tradingMode) {
			"EXCHANGE" -> getExchangeOpenOrders(request)
			"FUT_USDC", "FUTURES" -> getFuturesOpenOrders(request)
			else -> Resource.Failure(GenericError())
		}
	}

	/**
	 * Routes closed-order history. An unhandled mode is a Failure.
	 */
	suspend fun getClosedOrders(request: KTClosedOrdersRequest): Resource<ArrayList<KTOrderDetailItem>> {
		return when (request.infoItem.tradingMode) {
			"EXCHANGE" -> getExchangeClosedOrders(request)
			"FUT_USDC", "FUTURES" -> getFuturesClosedOrders(request)
			else -> Resource.Failure(GenericError())
		}
	}

	/**
	 * A failed futures fetch is returned as-is. On success, the orders are copied into a new list.
	 */
	suspend fun getFuturesClosedOrders(request: KTClosedOrdersRequest): Resource<ArrayList<KTOrderDetailItem>> {
		val resultList = ArrayList<KTOrderDetailItem>()
		val permissions: APICredentials
		if (!request.hasCredentials()) {
			permissions = getApiCredentials(request.infoItem.tradingMode)
			if (!permissions.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permissions
		}
		val networkCall = networkService.fetchClosedOrders(request, isTestMode)
		if (networkCall is Resource.Success) {
			resultList.addAll(networkCall.value)
		} else if (networkCall is Resource.Failure) {
			return networkCall
		}
		return Resource.Success(resultList)
	}

	/**
	 * Unlike the futures variant, a failed spot fetch is not passed on, and the caller gets an
	 * empty successful list.
	 */
	suspend fun getExchangeClosedOrders(request: KTClosedOrdersRequest): Resource<ArrayList<KTOrderDetailItem>> {
		val resultList = ArrayList<KTOrderDetailItem>()
		val permissions: APICredentials
		if (!request.hasCredentials()) {
			permissions = getApiCredentials(request.infoItem.tradingMode)
			if (!permissions.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permissions
		}
		val networkCall = networkService.fetchExchangeClosedOrders(request, isTestMode)
		if (networkCall is Resource.Success) {
			resultList.addAll(networkCall.value)
		}
		return Resource.Success(resultList)
	}

	/**
	 * Only the futures modes send a leverage change. Other modes succeed at once with an empty
	 * response.
	 */
	suspend fun updateLeverage(request: KTUpdateLeverageRequest): Resource<*> {
		return when (request.infoItem.tradingMode) {
			"EXCHANGE" -> Resource.Success(KTEmptyResponse())
			"FUT_USDC", "FUTURES" -> updateFuturesLeverage(request)
			else -> Resource.Success(KTEmptyResponse())
		}
	}

	/**
	 * Replaces marketParameters with a new item before any network call. Readers see empty values
	 * while the load runs, and the defaults stay if the fetch fails. For "FUTURES" the types are
	 * MARGIN_MODE, LEVERAGE and POSITION_MODE. Only LEVERAGE fetches, and that single position
	 * fetch fills all three values. The other two go to the else branch and skip. "EXCHANGE"
	 * produces an empty list, so parameterTypes stays unset and the empty item is returned.
	 */
	suspend fun loadMarketParameters(request: KTMarketParametersItemRequest): Resource<KTMarketParametersItem> {
		val parameters = KTMarketParametersItem()
		marketParameters = parameters
		val marketParamsToLoad = ArrayList<AppConstants.MarketParameterType>()
		when (request.infoItem.tradingMode) {
			"FUTURES", "FUT_USDC" -> marketParamsToLoad
				.addAll(
					arrayListOf(
						AppConstants.MarketParameterType.MARGIN_MODE,
						AppConstants.MarketParameterType.LEVERAGE,
						AppConstants.MarketParameterType.POSITION_MODE
					)
				)
		}
		if (marketParamsToLoad.isNotEmpty()) {
			parameters.parameterTypes = marketParamsToLoad
			for (marketParam in marketParamsToLoad) {
				// A type that the item already reports as loaded is skipped before any fetch.
				if (parameters.isLoaded(marketParam)) {
					continue
				}
				when (marketParam) {
					AppConstants.MarketParameterType.LEVERAGE -> {
						val futuresPositionWithOrders =
							getFuturesPositionInfoAlt(KTGetPositionInfoRequest(request.infoItem))
						if (futuresPositionWithOrders is Resource.Success) {
							// A dual-side position maps to HEDGE. Anything else maps to ONE_WAY.
							parameters.marginMode = futuresPositionWithOrders.value.marginMode
							val mode =
								if (futuresPositionWithOrders.value.isDualSidePosition) AppConstants.PositionMode.HEDGE
								else AppConstants.PositionMode.ONE_WAY
							val position = KTPositionModeType(mode)
							parameters.positionMode = position
							// toLeverageItem reads its flags from marketParameters. That is the
							// same object as parameters, because of the assignment at the top, so
							// it sees this new item's flags rather than the previous item's.
							parameters.leverage = toLeverageItem(futuresPositionWithOrders.value)
						}
					}

					else -> continue
				}
			}
		}
		return Resource.Success(parameters)
	}

	/**
	 * Only the futures modes send a margin-mode change. Other modes succeed with an empty
	 * response.
	 */
	suspend fun updateMarginMode(request: KTUpdateMarginModeRequest): Resource<*> {
		return when (request.infoItem.tradingMode) {
			"EXCHANGE" -> Resource.Success(KTEmptyResponse())
			"FUT_USDC", "FUTURES" -> updateFuturesMarginMode(request)
			else -> Resource.Success(KTEmptyResponse())
		}
	}

	/**
	 * Only the futures modes send a position-mode change. Other modes succeed with an empty
	 * response.
	 */
	suspend fun updatePositionMode(request: KTUpdatePositionModeRequest): Resource<*> {
		return when (request.infoItem.tradingMode) {
			"EXCHANGE" -> Resource.Success(KTEmptyResponse())
			"FUT_USDC", "FUTURES" -> updateFuturesPositionMode(request)
			else -> Resource.Success(KTEmptyResponse())
		}
	}

	/**
	 * Fills missing credentials, then returns a local position item for "EXCHANGE" with no network
	 * call. Every other mode goes through getPositionInfoByMode, and a successful result is kept
	 * in futuresPositionInfo before it is returned.
	 */
	suspend fun getPositionInfo(
		request: KTGetPositionInfoRequest,
		includeOrders: Boolean = true
	): Resource<KTPositionInfoItem> {
		val permissions: APICredentials
		if (!request.hasCredentials()) {
			permissions = getApiCredentials(request.infoItem.tradingMode)
			if (!permissions.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permissions
		}
		val actualTradingMode = request.infoItem.tradingMode
		if (actualTradingMode == "EXCHANGE") {
			return Resource.Success(KTPositionInfoItem(request.infoItem))
		}
		// For modes outside the three handled ones, this returns an empty item built from
		// infoItem, and that item is cached too.
		val futuresPositionInfoNetteada = getPositionInfoByMode(request)
		return when (futuresPositionInfoNetteada) {
			is Resource.Success -> {
				futuresPositionInfo = futuresPositionInfoNetteada.value
				Resource.Success(futuresPositionInfo!!)
			}

			is Resource.Failure -> futuresPositionInfoNetteada
		}
	}

	/**
	 * Only the futures modes reach the network. "EXCHANGE" and unknown modes get an item built
	 * from the request's infoItem.
	 */
	suspend fun getPositionInfoByMode(
		request: KTGetPositionInfoRequest,
		includeOrders: Boolean = true
	): Resource<KTPositionInfoItem> {
		when (request.infoItem.tradingMode) {
			"EXCHANGE" -> return Resource.Success(KTPositionInfoItem(request.infoItem))
			"FUT_USDC", "FUTURES" -> return getFuturesPositionInfo(request)
			else -> return Resource.Success(KTPositionInfoItem(request.infoItem))
		}
	}

	/**
	 * Routing uses the trading mode of the order inside the request, not a field of the request
	 * itself.
	 */
	suspend fun getOrderDetail(request: KTOrderDetailRequest): Resource<KTOrderDetailItem> {
		val type = request.order.infoItem.tradingMode
		when (type) {
			"EXCHANGE" -> return getExchangeOrderDetail(request)
			"FUT_USDC", "FUTURES" -> return getFuturesOrderDetail(request)
			else -> return Resource.Failure(GenericError())
		}
	}

	/**
	 * The read-only check runs before routing. An unknown mode reports success without calling the
	 * network.
	 */
	suspend fun cancelOrder(request: KTCancelOrderRequest): Resource<KTEmptyResponse> {
		if (AppSettings.getInstance().isReadOnlyMode()) {
			return Resource.Failure(GenericError("ERROR_CODE_6000"))
		}
		return when (request.order.infoItem.tradingMode) {
			"EXCHANGE" -> cancelExchangeOrder(request)
			"FUT_USDC", "FUTURES" -> cancelFuturesOrder(request)
			else -> Resource.Success(KTEmptyResponse())
		}
	}

	/**
	 * Credentials come from the order's trading mode. Then the futures order detail is fetched.
	 */
	suspend fun getFuturesOrderDetail(request: KTOrderDetailRequest): Resource<KTOrderDetailItem> {
		val permissions: APICredentials
		if (!request.hasCredentials()) {
			permissions = getApiCredentials(request.order.infoItem.tradingMode)
			if (!permissions.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permissions
		}
		return networkService.fetchOrderDetail(request, isTestMode)
	}

	/**
	 * Credentials come from the order's trading mode. Then the spot detail is fetched through
	 * fetchOrderDetailRaw.
	 */
	suspend fun getExchangeOrderDetail(request: KTOrderDetailRequest): Resource<KTOrderDetailItem> {
		val permissions: APICredentials
		if (!request.hasCredentials()) {
			permissions = getApiCredentials(request.order.infoItem.tradingMode)
			if (!permissions.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permissions
		}
		return networkService.fetchOrderDetailRaw(request, isTestMode)
	}

	/**
	 * Rejects the order in read-only mode, places it, then saves each returned order and reports
	 * the batch. An unknown mode returns a Failure straight out of the when block.
	 */
	suspend fun placeOrder(order: KTOrderRequest): Resource<ArrayList<KTOrderDetailItem>> {
		if (AppSettings.getInstance().isReadOnlyMode()) {
			return Resource.Failure(GenericError("ERROR_CODE_6000"))
		}
		val orderType = order.infoItem.tradingMode
		val placeResult = when (orderType) {
			"EXCHANGE" -> placeExchangeOrder(order)
			"FUT_USDC", "FUTURES" -> placeFuturesOrder(order)
			else -> return Resource.Failure(GenericError())
		}
		if (placeResult is Resource.Success) {
			for (orderItem in placeResult.value) {
				// A single expired order turns the whole result into ERROR_CODE_2001. Any earlier
				// orders in the list have already been saved by then.
				if (orderItem.isExpired) {
					return Resource.Failure(GenericError("ERROR_CODE_2001"))
				}
				// order.credentials is set at this point, because placeExchangeOrder and
				// placeFuturesOrder write the credentials they build onto this same request
				// object.
				TradingRepository2.getInstance(TradingRepository2.getAppContext()).saveOrder(orderItem, order.credentials.exchangeId)
			}
			// The placed orders are reported once, as one batch.
			if (!isTestMode) {
				reportOrders(placeResult.value)
			}
		}
		// Returns the placement result itself, so a network Failure reaches the caller unchanged.
		return placeResult
	}

	/**
	 * Unhandled modes get a successful empty list rather than a Failure.
	 */
	suspend fun getOrderTrades(request: KTOrderTradesRequest): Resource<*> {
		return when (request.infoItem.tradingMode) {
			"EXCHANGE" -> getExchangeOrderTrades(request)
			"FUT_USDC", "FUTURES" -> getFuturesOrderTrades(request)
			else -> Resource.Success(ArrayList<Any>())
		}
	}

	/**
	 * Returns the maxLeverage text held by marketParameters. toLeverageItem sets it, and before
	 * any load it holds the default KTLeverageItem value.
	 */
	fun getMarginModeName(): String {
		return marketParameters.leverage.maxLeverage
	}

	/**
	 * Fills missing credentials, then lets OrderHistoryLoader fill the list using this repository.
	 */
	suspend fun getExchangeOpenOrders(request: KTOpenOrdersRequest): Resource<ArrayList<KTOrderDetailItem>> {
		val apiPermission: APICredentials
		if (!request.hasCredentials()) {
			apiPermission = getApiCredentials(request.infoItem.tradingMode)
			if (!apiPermission.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = apiPermission
		}
		val orders = ArrayList<KTOrderDetailItem>()
		// Fills orders; a failed load is stored in the loader's failure.
		val loader = OrderHistoryLoader(this@TradingRepository, request, orders)
		loader.load()
		// A loader failure is returned in place of the list, so any orders already collected are
		// dropped.
		loader.failure?.let { return it }
		return Resource.Success(orders)
	}

	/**
	 * Fills missing credentials, then fetches the trades for a futures order.
	 */
	suspend fun getFuturesOrderTrades(request: KTOrderTradesRequest): Resource<*> {
		val permissions: APICredentials
		if (!request.hasCredentials()) {
			permissions = getApiCredentials(request.infoItem.tradingMode)
			if (!permissions.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permissions
		}
		return networkService.fetchOrderTrades(request, isTestMode)
	}

	/**
	 * Fills missing credentials, then fetches the trades for a spot order through
	 * fetchOrderTradesWithFallback.
	 */
	suspend fun getExchangeOrderTrades(request: KTOrderTradesRequest): Resource<*> {
		val permissions: APICredentials
		if (!request.hasCredentials()) {
			permissions = getApiCredentials(request.infoItem.tradingMode)
			if (!permissions.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permissions
		}
		return networkService.fetchOrderTradesWithFallback(request, isTestMode)
	}


	/**
	 * Always replaces the request's credentials. It fetches the account position that
	 * loadMarketParameters and the mode-update methods use to refresh marketParameters.
	 */
	suspend fun getFuturesPositionInfoAlt(request: KTGetPositionInfoRequest): Resource<KTPositionInfoItem> {
		val permissions = getApiCredentials(request.infoItem.tradingMode)
		if (!permissions.isValid) {
			return Resource.Failure(GenericError("ERROR_CODE_1002"))
		}
		request.credentials = permissions
		val futuresPositionWithOrders =
			networkService.fetchFuturesAccountPosition(request, isTestMode, true)
		return futuresPositionWithOrders
	}

	/**
	 * Always copies the plain leverage. When leverage is enabled, long and short come from the
	 * position's own values if leverage is split, and otherwise both equal the plain leverage. For
	 * example, leverage 10 without split gives long 10 and short 10. isEnabled is set only in that
	 * branch. maxLeverage is formatted text taken from the position's infoItem.
	 */
	fun toLeverageItem(positionInfo: KTPositionInfoItem): KTLeverageItem {
		val leverageItem = KTLeverageItem()
		leverageItem.leverage = positionInfo.leverage
		if (marketParameters.isLeverageEnabled) {
			if (marketParameters.hasSplitLeverage) {
				leverageItem.longLeverage = positionInfo.longLeverage
				leverageItem.shortLeverage = positionInfo.shortLeverage
			} else {
				leverageItem.longLeverage = positionInfo.leverage
				leverageItem.shortLeverage = positionInfo.leverage
			}
			leverageItem.isEnabled = true
		}
		val prepareMMR = FormatUtils.formatPlainValue(positionInfo.infoItem.maxLeverage)
		leverageItem.maxLeverage = prepareMMR
		return leverageItem
	}

	/**
	 * After the update succeeds, the requested mode is stored first. The position is then fetched
	 * again, and its margin mode, leverage and dual-side flag replace what is stored. If that
	 * second fetch fails, the requested mode stays in place. The update call's own result is
	 * returned either way.
	 */
	suspend fun updateFuturesPositionMode(request: KTUpdatePositionModeRequest): Resource<*> {
		val permissions = getApiCredentials(request.infoItem.tradingMode)
		if (!permissions.isValid) {
			return Resource.Failure(GenericError("ERROR_CODE_1002"))
		}
		request.credentials = permissions
		val networkCall = networkService.updatePositionMode(request, isTestMode)
		if (networkCall is Resource.Success) {
			marketParameters.positionMode = request.positionMode
			val futuresPositionInfoRequest = KTGetPositionInfoRequest(request.infoItem)
			val futuresPositionInfoResponse = getFuturesPositionInfoAlt(futuresPositionInfoRequest)
			if (futuresPositionInfoResponse is Resource.Success) {
				marketParameters.marginMode = futuresPositionInfoResponse.value.marginMode
				marketParameters.leverage = toLeverageItem(futuresPositionInfoResponse.value)
				val mode =
					if (futuresPositionInfoResponse.value.isDualSidePosition) AppConstants.PositionMode.HEDGE else AppConstants.PositionMode.ONE_WAY
				val position = KTPositionModeType(mode)
				marketParameters.positionMode = position
			}
		}
		return networkCall
	}

	/**
	 * After a successful change, the requested margin mode is stored and only the leverage is
	 * refreshed from a new position fetch. The position mode is left as it was.
	 */
	suspend fun updateFuturesMarginMode(request: KTUpdateMarginModeRequest): Resource<*> {
		val permissions = getApiCredentials(request.infoItem.tradingMode)
		if (!permissions.isValid) {
			return Resource.Failure(GenericError("ERROR_CODE_1002"))
		}
		request.credentials = permissions
		val networkCall = networkService.updateMarginMode(request, isTestMode)
		if (networkCall is Resource.Success) {
			marketParameters.marginMode = request.marginMode
			val futuresPositionInfoRequest = KTGetPositionInfoRequest(request.infoItem)
			val futuresPositionInfoResponse = getFuturesPositionInfoAlt(futuresPositionInfoRequest)
			if (futuresPositionInfoResponse is Resource.Success) {
				marketParameters.leverage = toLeverageItem(futuresPositionInfoResponse.value)
			}
		}
		return networkCall
	}

	/**
	 * The request carries the stored margin and position modes. On success with split leverage
	 * enabled, only the requested side changes, and the plain leverage is always set. For example,
	 * a short request of 20 sets shortLeverage and leverage to 20 and leaves longLeverage as it
	 * was.
	 */
	suspend fun updateFuturesLeverage(request: KTUpdateLeverageRequest): Resource<*> {
		val permissions = getApiCredentials(request.infoItem.tradingMode)
		if (!permissions.isValid) {
			return Resource.Failure(GenericError("ERROR_CODE_1002"))
		}
		request.credentials = permissions
		request.marginMode = marketParameters.marginMode
		request.positionMode = marketParameters.positionMode
		val networkCall = networkService.updateLeverage(request, isTestMode)
		if (networkCall is Resource.Success) {
			if (marketParameters.isLeverageEnabled) {
				if (marketParameters.hasSplitLeverage) {
					if (request.isLong) {
						marketParameters.leverage.longLeverage = request.leverage
					} else {
						marketParameters.leverage.shortLeverage = request.leverage
					}
				}
			}
			marketParameters.leverage.leverage = request.leverage
		}
		return networkCall
	}

	/**
	 * Fills missing credentials from the order's mode, then cancels through cancelOrderRaw.
	 */
	suspend fun cancelExchangeOrder(request: KTCancelOrderRequest): Resource<KTEmptyResponse> {
		var permissions: APICredentials
		if (!request.hasCredentials()) {
			permissions = getApiCredentials(request.order.infoItem.tradingMode)
			if (!permissions.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permissions
		}
		return networkService.cancelOrderRaw(request, isTestMode)
	}

	/**
	 * Fills missing credentials from the order's mode, then cancels through the futures
	 * cancelOrder.
	 */
	suspend fun cancelFuturesOrder(request: KTCancelOrderRequest): Resource<KTEmptyResponse> {
		var permissions: APICredentials
		if (!request.hasCredentials()) {
			permissions = getApiCredentials(request.order.infoItem.tradingMode)
			if (!permissions.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permissions
		}
		return networkService.cancelOrder(request, isTestMode)
	}

	/**
	 * The credentials built here stay on the request, which placeOrder then reads when saving
	 * orders.
	 */
	suspend fun placeFuturesOrder(request: KTOrderRequest): Resource<ArrayList<KTOrderDetailItem>> {
		var permission: APICredentials
		if (!request.hasCredentials()) {
			permission = getApiCredentials(request.infoItem.tradingMode)
			if (!permission.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permission
		}
		return networkService.fetchOrder(request, isTestMode)
	}

	/**
	 * Spot placement goes through fetchOrderRaw. Missing credentials are stored on the request, as
	 * in the futures variant.
	 */
	suspend fun placeExchangeOrder(request: KTOrderRequest): Resource<ArrayList<KTOrderDetailItem>> {
		var permission: APICredentials
		if (!request.hasCredentials()) {
			permission = getApiCredentials(request.infoItem.tradingMode)
			if (!permission.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permission
		}
		return networkService.fetchOrderRaw(request, isTestMode)
	}

	/**
	 * On success, the permission list is replaced with four fixed entries and OrdersRepository is
	 * reset. A failure is turned into a Success whose item carries the error message, so callers
	 * must check errorMessage rather than the Resource type.
	 */
	suspend fun checkApiCredentials(request: KTCheckAPICredentialsRequest): Resource<KTAPIPermissionsItem> {
		var networkCall = verifyPermissions(request, isTestMode)
		if (networkCall is Resource.Success) {
			val enabledPermissions = arrayListOf(
				AppConstants.ApiPermission.SPOT_READING,
				AppConstants.ApiPermission.SPOT_TRADING,
				AppConstants.ApiPermission.FUTURES_READING,
				AppConstants.ApiPermission.FUTURES_TRADING
			)
			networkCall.value.permissions = enabledPermissions
			OrdersRepository.getDefaultInstance().reset()
		} else if (networkCall is Resource.Failure) {
			val errorItemResponse = KTAPIPermissionsItem()
			val originalError = networkCall.genericError.message
			errorItemResponse.errorMessage = originalError
			networkCall = Resource.Success(errorItemResponse)
		}
		return networkCall
	}

	/**
	 * On success, stores a user UUID record pairing the returned user id with the key hash that
	 * AppSettings gives for the API key, then publishes the broker status. The network result is
	 * returned as it came.
	 */
	suspend fun verifyPermissions(
		permissions: KTCheckAPICredentialsRequest,
		isTestMode: Boolean
	): Resource<KTAPIPermissionsItem> {
		val networkCall = networkService.checkApiCredentials(permissions, isTestMode)
		if (networkCall is Resource.Success) {
			val baseCurrencyName = AppSettings.getInstance().getKeyHash(permissions.credentials.apiKey)
			val userId = networkCall.value.userId
			val request = KTUserUUIDItem(userId, baseCurrencyName)
			AppSettings.getInstance().saveUserUUID(request)
			OrdersRepository.getDefaultInstance().publishBrokerStatus(permissions.credentials, networkCall.value)
		} else if (networkCall is Resource.Failure) {
			val errorItemResponse = KTAPIPermissionsItem()
			val originalError = networkCall.genericError.message
			errorItemResponse.errorMessage = originalError
		}
		return networkCall
	}

	/**
	 * When credentials are missing, they are always built for "FUTURES", whatever the request's
	 * market. A fetch failure is returned unchanged.
	 */
	suspend fun getFuturesClosedPositions(request: KTClosedPositionsRequest): Resource<ArrayList<KTClosedPositionDetailItem>> {
		val permissions: APICredentials
		if (!request.hasCredentials()) {
			permissions = getApiCredentials("FUTURES")
			if (!permissions.isValid) {
				return Resource.Failure(GenericError("ERROR_CODE_1002"))
			}
			request.credentials = permissions
		}
		val resultList: ArrayList<KTClosedPositionDetailItem> = ArrayList<KTClosedPositionDetailItem>()
		val networkCall = networkService.fetchClosedPositions(request, isTestMode)
		if (networkCall is Resource.Success) {
			resultList.addAll(networkCall.value)
		} else if (networkCall is Resource.Failure) {
			return networkCall
		}
		return Resource.Success(resultList)
	}

	/**
	 * Clears the network store and both position fields. marketParameters is not touched.
	 */
	fun clearCache() {
		networkService.clearStore()
		futuresPositionInfo = null
		cachedPositionInfo = null
	}

	/**
	 * No network call is made. All three handled modes get the same four info types, and any other
	 * mode gets an empty list.
	 */
	suspend fun getMarketInfo(request: KTMarketInfoItemRequest): Resource<KTMarketInfoItem> {
		return when (request.infoItem.tradingMode) {
			"EXCHANGE", "FUT_USDC", "FUTURES" -> {
				val marketInfoType = arrayListOf<KTMarketInfoType>(
					KTMarketInfoType.CURRENCY_NAME,
					KTMarketInfoType.QUOTE_CURRENCY,
					KTMarketInfoType.VOLUME_24H,
					KTMarketInfoType.HIGH_LOW_24H
				)
				Resource.Success(KTMarketInfoItem(marketInfoType))

			}

			else -> {
				Resource.Success(KTMarketInfoItem(arrayListOf()))
			}
		}
	}

	companion object {
		/**
		 * The stored value is an epoch time in seconds. If it is 1000 and now is 940, 60 is
		 * returned. Once that time has passed, the stored value is cleared and 0 is returned. A
		 * stored value of zero or less also gives 0, and nothing is cleared.
		 */
		val remainingRateLimitSeconds: Int
			get() {
				val until = AppSettings.getInstance().getRateLimitUntil()
				if (until > 0) {
					val nowEpochSeconds = System.currentTimeMillis() / 1000
					if (until > nowEpochSeconds) {
						return (until - nowEpochSeconds).toInt()
					} else {
						AppSettings.getInstance().clearRateLimitUntil()
					}
				}
				return 0
			}

		/**
		 * Non-null only while some wait remains, and it carries the remaining seconds.
		 */
		val rateLimitError: GenericError?
			get() {
				val remaining: Int = remainingRateLimitSeconds
				return if (remaining > 0) GenericError("ERROR_CODE_0003", remaining) else null
			}

		/**
		 * Sorts in place: ascending by updateDate, ties broken by startDate, and then the list is
		 * reversed to put the newest first. compareValues ranks null below any value, so after the
		 * reversal, entries without dates come last. For example, A(update 5, start 1), B(update
		 * 7) and C(update 5, start 2) end up as B, C, A.
		 */
		private fun sortOrdersByTime(orders: ArrayList<KTOrderDetailItem>) {
			val comparator: Comparator<KTOrderDetailItem> = Comparator { o1: KTOrderDetailItem, o2: KTOrderDetailItem ->
				val a1 = o1.updateDate
				val b = o2.updateDate
				compareValues(a1, b)
			}
			orders.sortWith(Comparator { o1: KTOrderDetailItem, o2: KTOrderDetailItem ->
				var result = comparator.compare(o1, o2)
				if (result == 0) {
					val a1 = o1.startDate
					val b = o2.startDate
					result = compareValues(a1, b)
				}
				result
			})
			orders.reverse()
		}

		/**
		 * Public entry to the in-place newest-first sort, exposed as a static method for Java
		 * callers.
		 */
		@JvmStatic
		fun sortOrdersNewestFirst(open: ArrayList<KTOrderDetailItem>) {
			sortOrdersByTime(open)
		}

		/**
		 * Uses the same ordering as sortOrdersByTime: updateDate, then startDate, then reversed.
		 */
		private fun sortOrdersByTimeCopy(orders: ArrayList<KTOrderDetailItem>) {
			val comparator: Comparator<KTOrderDetailItem> = Comparator { o1: KTOrderDetailItem, o2: KTOrderDetailItem ->
				val a1 = o1.updateDate
				val b = o2.updateDate
				compareValues(a1, b)
			}
			orders.sortWith(Comparator { o1: KTOrderDetailItem, o2: KTOrderDetailItem ->
				var result = comparator.compare(o1, o2)
				if (result == 0) {
					val a1 = o1.startDate
					val b = o2.startDate
					result = compareValues(a1, b)
				}
				result
			})
			orders.reverse()
		}

		/**
		 * Public static entry to sortOrdersByTimeCopy. It sorts the given list in place rather
		 * than returning a new one.
		 */
		@JvmStatic
		fun sortOrdersNewestFirstCopy(open: ArrayList<KTOrderDetailItem>) {
			sortOrdersByTimeCopy(open)
		}
	}
}
