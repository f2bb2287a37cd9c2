package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGAPIResponseBaseObject
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesSingleAccountResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesSinglePositionResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGHistoryTicksResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGLastTradesResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGMarketSummariesResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGSymbolInfoResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAllTickersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlineItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlinesList
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradeItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradesList
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarkInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTWalletItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTAllTickersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTEmptyResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetPositionInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTKlinesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTLastTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarginModeType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateLeverageRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateMarginModeRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdatePositionModeRequest

import java.util.ArrayList

import kotlin.math.abs

import app.util.AppConstants
import app.util.FormatUtils

// Turns raw Bitget API responses into domain results for tickers, positions,
// leverage and margin updates, wallets, klines and trades.
class ApiResponseMapper(
    private val apiConfig: ApiService
) : SafeApiCall {

    /**
     * Builds one ticker item keyed per market from a market summaries body. An incoming Failure is
     * returned unchanged.
     */
    private fun mapAllTickers2(
        responseResource: Resource<*>,
        request: KTAllTickersRequest
    ): Resource<*> {
        val response: KTAllTickersItem

        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                response = KTAllTickersItem()
                // The cast assumes the call produced this body type; any other value throws
                // ClassCastException. The same holds for every mapper below.
                val bodyContent = responseResource.value as BTGMarketSummariesResponse
                val dataItems = bodyContent.data

                if (dataItems != null) {
                    for (data in dataItems) {
                        val symbol = data.symbol

                        // change24h is scaled by 100 into a percent, so 0.0123 becomes 1.23. The
                        // timestamp is the device clock at mapping time, not a value from the
                        // response.
                        val ktTicker24hItem = KTTicker24hItem(
                            symbol,
                            FormatUtils.parseDoubleSafe(data.high24h),
                            FormatUtils.parseDoubleSafe(data.low24h),
                            FormatUtils.parseDoubleSafe(data.open),
                            FormatUtils.parseDoubleSafe(data.lastPr),
                            FormatUtils.parseDoubleSafe(data.bidPr),
                            FormatUtils.parseDoubleSafe(data.askPr),
                            FormatUtils.parseDoubleSafe(data.quoteVolume),
                            FormatUtils.parseDoubleSafe(data.baseVolume),
                            FormatUtils.multiplyScaled(
                                FormatUtils.parseDoubleSafe(data.change24h),
                                100.0
                            ),
                            FormatUtils.parseLongSafe(FormatUtils.currentTimeMillisString())
                        )

                        // Entries are keyed by symbol combined with the request's trading mode, so
                        // the same symbol can sit under different keys per mode.
                        val key = FormatUtils.joinWithUnderscore(symbol, request.tradingMode)
                        response.addTicker(key, ktTicker24hItem)
                    }
                }

                // The tickers are stored without checking a success flag on the body. A null data
                // list stores an empty item under this key.
                saveToStore(response, ApiEndpoint.SPOT_ALL_MARKETS_TICKERS)

                return Resource.Success(response)
            }
        }
    }

    /**
     * Builds position info from a single account body. Margin mode and leverage go on bothEntry,
     * plus separate long and short entries when the account is in hedge_mode.
     */
    private fun mapFuturesAccountPosition(
        responseResource: Resource<*>,
        request: KTGetPositionInfoRequest,
        useOfflineStore: Boolean = false
    ): Resource<*> {

        val responseKey = ApiEndpoint.FUTURES_ACCOUNT_POSITION
        // As in mapFuturesMarginPosition, the stored copy is cleared first. Any failure path
        // therefore leaves this key empty.
        removeItem(responseKey)


        val response: KTPositionInfoItem
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {

                val bodyContent = responseResource.value as BTGFuturesSingleAccountResponse

                if (bodyContent.isSuccess) {
                    if (!useOfflineStore)
                        saveToStore(bodyContent, responseKey)
                } else {
                    // Every non-success body maps to the same ERROR_CODE_0001 failure, carrying
                    // the exchange's message.
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }

                response = KTPositionInfoItem(request.infoItem)
                response.isDualSidePosition = false

                val data = bodyContent.data

                val entryViewLong = KTPositionInfoEntryItem(request.infoItem)

                // Any marginMode other than "crossed", including null, is treated as isolated. The
                // leverage field read next follows that choice: crossedMarginLeverage for cross,
                // isolatedLongLever otherwise.
                val marginMode =
                    if ("crossed" == data.marginMode) AppConstants.MarginMode.CROSS else AppConstants.MarginMode.ISOLATED
                entryViewLong.marginMode = KTMarginModeType(marginMode)
                if (marginMode == AppConstants.MarginMode.CROSS) {
                    entryViewLong.leverage = data.crossedMarginLeverage ?: ""
                }
                else {
                    entryViewLong.leverage = data.isolatedLongLever ?: ""
                }
                if (FormatUtils.isPositiveNumber(entryViewLong.leverage)) {
                    val useLeverage = FormatUtils.formatDecimalWithPrecision(
                        FormatUtils.parseDoubleSafe(entryViewLong.leverage),
                        2
                    )
                    entryViewLong.leverage = useLeverage
                }

                response.bothEntry = entryViewLong

                val holdModel = data.posMode ?: ""

                if ("hedge_mode" == holdModel) {
                    response.isDualSidePosition = true

                    entryViewLong.isHedgeMode = true

                    // In hedge mode each side gets its own isolated leverage
                    val entryViewLongIsolated = KTPositionInfoEntryItem(request.infoItem)
                    // The hedge side entries take the isolated levers as received, without the
                    // two-decimal formatting or margin mode applied to bothEntry. bothEntry is
                    // still kept and also flagged hedgeMode.
                    entryViewLongIsolated.leverage = data.isolatedLongLever
                    entryViewLongIsolated.isHedgeMode = true

                    response.longEntry = entryViewLongIsolated

                    entryViewLong.isHedgeMode = true

                    val entryViewShort = KTPositionInfoEntryItem(request.infoItem)
                    entryViewShort.leverage = data.isolatedShortLever
                    entryViewShort.isHedgeMode = true

                    response.shortEntry = entryViewShort
                }
                else response.bothEntry = entryViewLong

                return Resource.Success(response)
            }
        }
    }

    private fun mapUpdateLeverage(
        responseResource: Resource<*>,
        request: KTUpdateLeverageRequest
    ): Resource<*> {
        val response: KTEmptyResponse
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                val bodyContent = responseResource.value as BTGAPIResponseBaseObject
                // Only the success flag is checked. The rest of the body is dropped and an empty
                // response is returned.
                if (bodyContent.isSuccess) {

                } else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }
                response = KTEmptyResponse()
                return Resource.Success(response)
            }
        }
    }

    private fun mapUpdateMarginMode(
        responseResource: Resource<*>,
        request: KTUpdateMarginModeRequest
    ): Resource<*> {
        val response: KTEmptyResponse
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                val bodyContent = responseResource.value as BTGAPIResponseBaseObject
                if (bodyContent.isSuccess) {

                } else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }
                response = KTEmptyResponse()
                return Resource.Success(response)
            }
        }
    }

    /**
     * Builds position info from a list of position rows. Each row becomes an entry, placed on the
     * long or short side in hedge_mode.
     */
    private fun mapFuturesMarginPosition(
        responseResource: Resource<*>,
        request: KTGetPositionInfoRequest,
        useOfflineStore: Boolean = false
    ): Resource<*> {

        val responseKey = ApiEndpoint.FUTURES_MARGIN_POSITION
        // The stored copy is removed before the response is checked, so a failure or a non-success
        // body leaves nothing under this key. Only a successful response with useOfflineStore
        // false writes it back.
        removeItem(responseKey)


        val response: KTPositionInfoItem
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                val bodyContent = responseResource.value as BTGFuturesSinglePositionResponse
                if (bodyContent.isSuccess) {
                    if (!useOfflineStore)
                        saveToStore(bodyContent, responseKey)
                } else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }
                response = KTPositionInfoItem(request.infoItem)
                response.isDualSidePosition = false

                val dataItems = bodyContent.data

                // Each item overwrites bothEntry, so bothEntry ends up as the last item. In hedge
                // mode each side keeps the last item seen for that side. An empty list gives a
                // result with no entries and isDualSidePosition false.
                for (data in dataItems) {
                    val entryView = KTPositionInfoEntryItem(request.infoItem)

                    entryView.marginMode = KTMarginModeType(
                        if ("crossed" == data.marginMode) AppConstants.MarginMode.CROSS else AppConstants.MarginMode.ISOLATED
                    )
                    entryView.entryPrice = data.openPriceAvg ?: ""
                    entryView.leverage = data.leverage ?: ""
                    // Leverage is reformatted to two decimals only when it parses as a positive
                    // number. An empty or non-numeric value is kept exactly as received.
                    if (FormatUtils.isPositiveNumber(entryView.leverage)) {
                        val useLeverage = FormatUtils.formatDecimalWithPrecision(
                            FormatUtils.parseDoubleSafe(entryView.leverage),
                            2
                        )
                        entryView.leverage = useLeverage
                    }
                    entryView.liquidationPrice = data.liquidationPrice ?: ""
                    entryView.markPrice = data.markPrice ?: ""
                    entryView.positionAmount = data.total ?: ""
                    // The ROE below uses plain numbers: unrealizedPL 5 over marginSize 50 gives
                    // 10.0. A zero, negative or non-numeric marginSize gives 0.0 instead of
                    // dividing.
                    entryView.unrealizedProfit = data.unrealizedPL ?: ""
                    // ROE as unrealized PnL over margin size, in percent
                    entryView.roe =
                        FormatUtils.formatPlainValue(
                        if (FormatUtils.isPositiveNumber(data.marginSize))
                            FormatUtils.multiplyScaled(
                                FormatUtils.divideScaled(
                                    FormatUtils.parseDoubleSafe(data.unrealizedPL),
                                    FormatUtils.parseDoubleSafe(data.marginSize)
                                ), 100.0
                            )
                        else 0.0
                    )
                    entryView.margin = data.marginSize ?: ""
                    entryView.positionSide =
                        if (data.isLong)
                            KTPositionSide(AppConstants.PositionSideValue.LONG)
                        else KTPositionSide(AppConstants.PositionSideValue.SHORT)
                    // abs keeps notional non-negative whatever the sign of total. A total of -2 at
                    // markPrice 30000 gives 60000.
                    entryView.notional =
                        FormatUtils.formatPlainValue(FormatUtils.multiplyScaled(
                        abs(FormatUtils.parseDoubleSafe(data.total)),
                        FormatUtils.parseDoubleSafe(data.markPrice)
                    ))

                    response.bothEntry = entryView

                    val holdModel = data.posMode ?: ""

                    if ("hedge_mode" == holdModel) {
                        entryView.isHedgeMode = true

                        if (entryView.isLong())
                            response.longEntry = entryView
                        else
                            response.shortEntry = entryView

                        // Once any item reports hedge_mode this flag stays true, even if a later
                        // item does not.
                        response.isDualSidePosition = true
                    } else
                        response.bothEntry = entryView
                }


                return Resource.Success(response)
            }
        }
    }

    private fun mapUpdatePositionMode(
        responseResource: Resource<*>,
        request: KTUpdatePositionModeRequest
    ): Resource<*> {
        val response: KTEmptyResponse
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                val bodyContent = responseResource.value as BTGAPIResponseBaseObject
                if (bodyContent.isSuccess) {

                } else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }
                response = KTEmptyResponse()
                return Resource.Success(response)
            }
        }
    }


    private fun mapWalletItem(responseResource: Resource<*>): Resource<*> {
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {

                val response = KTWalletItem()

                return Resource.Success(response)
            }
        }
    }

    /**
     * Converts kline rows into a KTKlinesList tagged with the request interval. A non-success body
     * becomes a Failure.
     */
    private fun mapKlines(responseResource: Resource<*>, request: KTKlinesRequest): Resource<*> {
        val response = ArrayList<KTKlineItem>()

        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                val bodyContent = responseResource.value as BTGHistoryTicksResponse
                if (bodyContent.isSuccess) {

                }
                else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }

                val dataItems = bodyContent.data

                // Each row: [0:timestamp, 1:open, 2:high, 3:low, 4:close, 5:base volume, 6:quote volume]
                var index = 0
                for (data in dataItems) {

                    // Rows with fewer than 7 fields are skipped, and index only advances for kept
                    // rows, so indexes run from 0 with no gaps. KTKlineItem receives high, low,
                    // open and close in that order, then quote volume before base volume.
                    if (data.size >= 7) {
                        response.add(
                            KTKlineItem(
                                index,
                                FormatUtils.parseDoubleSafe(data[2]),
                                FormatUtils.parseDoubleSafe(data[3]),
                                FormatUtils.parseDoubleSafe(data[1]),
                                FormatUtils.parseDoubleSafe(data[4]),
                                FormatUtils.parseDoubleSafe(data[6]),
                                FormatUtils.parseDoubleSafe(data[5]),
                                FormatUtils.normalizeTimestampMillis(
                                    FormatUtils.parseLongSafe(data[0])
                                )
                            )
                        )
                        index++
                    }
                }

                val klineInterval = request.interval
                val list = KTKlinesList(
                    response,
                    klineInterval
                )

                return Resource.Success(list)
            }
        }
    }

    private fun mapWalletItemAlt(responseResource: Resource<*>): Resource<*> {
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {

                val response = KTWalletItem()

                return Resource.Success(response)
            }
        }
    }

    /**
     * Same as mapKlines but for rows where quote volume sits at position 7.
     */
    private fun mapKlinesAlt(responseResource: Resource<*>, request: KTKlinesRequest): Resource<*> {
        val response = ArrayList<KTKlineItem>()

        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                val bodyContent = responseResource.value as BTGHistoryTicksResponse
                if (bodyContent.isSuccess) {

                }
                else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }

                val dataItems = bodyContent.data

                // Each row: [0:timestamp, 1:open, 2:high, 3:low, 4:close, 5:base volume, 7:quote volume]
                var index = 0
                for (data in dataItems) {
                    // Rows need 8 fields here because quote volume is read from position 7.
                    // Position 6 is never read.
                    if (data.size >= 8) {
                        response.add(
                            KTKlineItem(
                                index,
                                FormatUtils.parseDoubleSafe(data[2]),
                                FormatUtils.parseDoubleSafe(data[3]),
                                FormatUtils.parseDoubleSafe(data[1]),
                                FormatUtils.parseDoubleSafe(data[4]),
                                FormatUtils.parseDoubleSafe(data[7]),
                                FormatUtils.parseDoubleSafe(data[5]),
                                FormatUtils.normalizeTimestampMillis(
                                    FormatUtils.parseLongSafe(data[0])
                                )
                            )
                        )
                        index++
                    }
                }

                val klineInterval = request.interval
                val list = KTKlinesList(
                    response,
                    klineInterval
                )
                return Resource.Success(list)
            }
        }
    }

    private fun mapLastTrades(responseResource: Resource<*>, request: KTLastTradesRequest): Resource<*> {
        val response: KTLastTradesList
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                val bodyContent = responseResource.value as BTGLastTradesResponse
                if (bodyContent.isSuccess) {

                } else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }

                response = KTLastTradesList()

                val trades = bodyContent.data
                // Price and size are passed through as received; only the timestamp is normalized.
                for (trade in trades) {
                    val lastTradeItem = KTLastTradeItem(
                        trade.price,
                        trade.size,
                        trade.isBuy,
                        FormatUtils.normalizeTimestampMillis(trade.timestamp)
                    )
                    response.addTrade(lastTradeItem)
                }

                return Resource.Success(response)
            }
        }
    }

    private fun mapMarkInfo(responseResource: Resource<*>): Resource<*> {
        val response: KTMarkInfoItem
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                val bodyContent = responseResource.value as BTGSymbolInfoResponse
                if (bodyContent.isSuccess) {

                } else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }

                // Only the first data entry is read. The last three KTMarkInfoItem fields are
                // always zero here.
                val item = bodyContent.firstData
                response = KTMarkInfoItem(
                    item.symbol,
                    FormatUtils.parseDoubleSafe(item.indexPrice),
                    FormatUtils.parseDoubleSafe(item.markPrice),
                    0.0,
                    0L,
                    0.0
                )

                return Resource.Success(response)
            }
        }
    }

}
