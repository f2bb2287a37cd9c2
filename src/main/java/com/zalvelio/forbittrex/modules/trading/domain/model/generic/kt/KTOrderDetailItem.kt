/*
 * Models one exchange order. Prices, amounts, dates and fees are held as strings, and numeric
 * getters parse them on demand. Status, side, type and strategy predicates classify the order.
 * Partial trades come in through addPartialTrade, which drops repeated trade ids and stores
 * copies. updatePartialTradeTotals then turns those trades back into filledAmount, executedPrice,
 * total and fee fields, which filledPercentage, getFiatValue and the display getters read.
 * partialTrades is a CopyOnWriteArrayList, and loops over it read an ArrayList snapshot, so other
 * threads can add trades while a sum is running.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError
import com.zalvelio.forbittrex.modules.scalping.domain.model.db.SCDBGenericItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGenericRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderParameterType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSubType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTimeInForceType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTriggerType

import app.util.AppConstants
import util.ContractValueCalculator
import app.util.FormatUtils
import app.util.MarketStatsStore
import app.util.StringResources

import java.util.concurrent.CopyOnWriteArrayList

class KTOrderDetailItem(val infoItem: ExchangeInfoItem, var orderType: KTOrderType = KTOrderType(AppConstants.OrderTypeValue.LIMIT), var orderSide: KTOrderSide = KTOrderSide(AppConstants.OrderSideValue.BUY), var status: KTOrderStatus = KTOrderStatus(AppConstants.OrderStatusValue.OPEN)): KTGenericRequest() {

    val DATE_FORMAT = "dd MMM yy HH:mm:ss"

    /**
     * Local key made of the current millisecond timestamp digits followed by five random digits.
     * It is independent of orderId, which stays empty until assigned.
     */
    var id = "${System.currentTimeMillis()}${FormatUtils.randomFiveDigits()}"

    var orderId:String = ""
    var error:GenericError?=null
    var limit:String = ""
    var price:String = ""
    var executedPrice = ""
    var stopPrice:String = ""
    var activatePrice:String = "" //it is the activate price in trailing stop loss orders
    var amount:String = ""
    var total:String = ""
    var customTotal:String = ""
    val parameters = ArrayList<KTOrderParameterType>()
    var startDate:String = ""
    var updateDate:String = ""
    var finishDate:String = ""
    var filledAmount:String = ""
    var stopSign:String = ""
    var trailingStopSign:String = ""

    var positionSide = KTPositionSide(AppConstants.PositionSideValue.LONG)
    val partialTrades = CopyOnWriteArrayList<KTPartialTradeDetailItem>()
    var orderInfoItems = ArrayList<KTOrderDetailInfoItem>()
    var secondOrderId:String = ""
    var clientOrderId:String = ""
    var secondClientOrderId:String = ""
    var orderListId:String = ""
    var feeAmount:String = "0"
    var feeAsset:String = ""
    var trailingDelta:String = ""
    var trailingDate:String = ""
    var updateTimeTS:Long = 0
    var orderCodified:String = ""
    var closeReason:String = ""
    var closeReasonCode:String = ""
    var strategy:String = ""

    var takeProfitPrice:String = ""
    var stopLossPrice:String = ""

    var stopTriggerType: KTTriggerType? = null
    var timeInForce: KTTimeInForceType? = null
    var orderSubType: KTOrderSubType? = null
    var isOrderUpdate = false

    var newPartialTrade: KTPartialTradeDetailItem? = null
    var creationTimeTS:Long = 0
    var leverage: LeverageItem? = null

    var isLiquidated = false
    var orderInSession = false
    var isOCO = false
    var isWorking = false
    var isReduceOnly = false
    var isClose = false
    var relatedOrder: KTOrderDetailItem? = null
    var numCopiers = 0
    var isTaker = false
    var isIsolated = false
    var isHedge = false
    var amountIsContracts = false
    var balancePercentage = 0.0
    /**
     * amountDisplay and filledAmountDisplay use this value when it is positive and otherwise use
     * infoItem.contractSize. recalculateTotal uses it only when amountIsContracts is set.
     */
    var contractSize = 0.0 //different from infoItem

    fun hasCloseReason(): Boolean {
        return closeReason != ""
    }
    fun hasCloseReasonCode(): Boolean {
        return closeReasonCode != ""
    }

    val balancePercentageDisplay: String
        get() = FormatUtils.formatDecimalPadded(balancePercentage * 100, 2, false)

    val isTrailingStop: Boolean
        get() = orderType.type == AppConstants.OrderTypeValue.TRAILING_STOP
    val isBuy: Boolean
        get() = orderSide.type == AppConstants.OrderSideValue.BUY
    val isSell: Boolean
        get() = orderSide.type == AppConstants.OrderSideValue.SELL
    /**
     * startDate is read as epoch seconds, since it is compared with the current millis divided by
     * 1000. For example, maxValidOpenDays 2 allows an age of up to 172800 seconds.
     */
    fun isWithinValidOpenDays(maxValidOpenDays: Int): Boolean {
        return System.currentTimeMillis() / 1000 - startDateTime <= maxValidOpenDays * 86400
    }

    fun hasFinishDate(): Boolean {
        return finishDate.length > 0
    }
    val isOpen: Boolean
        get() = status.type == AppConstants.OrderStatusValue.OPEN
    fun getCoinAmount(currency: String): String {
        return FormatUtils.formatAmount(currency, totalValue2, 0.0)
    }
    val isPartiallyFilled: Boolean
        get() = status.type == AppConstants.OrderStatusValue.PARTIALLY_FILLED
    /**
     * Returns a fresh list so callers cannot change the stored trades. With no stored trades, a
     * filled order gets one trade built from the order itself, and any other order gets an empty
     * list.
     */
    val partialTradesOrPlaceholder: CopyOnWriteArrayList<KTPartialTradeDetailItem>
        get() {
            return if (partialTrades.isNotEmpty()) {
                CopyOnWriteArrayList(partialTrades)
            } else {
                val trades = CopyOnWriteArrayList<KTPartialTradeDetailItem>()
                if (isFilled) {
                    trades.add(KTPartialTradeDetailItem().fromOrder(orderId, this))
                }
                trades
            }
        }

    // filled share of the amount, in percent
    val filledPercentage: Int
        get() {
            // If any trade is flagged, every partial trade's amount is summed, not just the
            // flagged ones. For example, 0.3 + 0.2 against amount 2 gives 0.5 / 2 × 100 = 25.
            // Without flagged trades, only PARTIALLY_FILLED uses filledAmount, so a FILLED order
            // lands in the 0 branch.
            val percentage = if (hasFlaggedPartialTrade()) {
                var tradedAmount = 0.0
                for (trade in partialTrades) {
                    tradedAmount = FormatUtils.addSafe(tradedAmount, trade.tradedAmountValue)
                }
                FormatUtils.multiplyScaled(FormatUtils.divideScaled(tradedAmount, amountValue), 100.0)
            } else if (isPartiallyFilled) {
                FormatUtils.multiplyScaled(FormatUtils.divideScaled(filledAmountValue, amountValue), 100.0)
            } else {
                return 0
            }
            // toInt truncates, so 33.9 becomes 33.
            return percentage.toInt()
        }

    val isFilled: Boolean
        get() = status.type == AppConstants.OrderStatusValue.FILLED

    val isCanceled: Boolean
        get() = status.type == AppConstants.OrderStatusValue.CANCELED

    /**
     * FILLED is not in this set. Only canceled, rejected and expired count.
     */
    val isTerminalStatus: Boolean
        get() = status.type == AppConstants.OrderStatusValue.CANCELED ||
                status.type == AppConstants.OrderStatusValue.REJECTED ||
                status.type == AppConstants.OrderStatusValue.EXPIRED

    val isExpired: Boolean
        get() = status.type == AppConstants.OrderStatusValue.EXPIRED

    /**
     * MARKET is the only type in isMarketLike that this list lacks. The two *_LIMIT types appear
     * only here.
     */
    val isStopOrTakeProfitLimit: Boolean
        get() = orderType.type == AppConstants.OrderTypeValue.STOP_LOSS ||
                orderType.type == AppConstants.OrderTypeValue.TAKE_PROFIT ||
                orderType.type == AppConstants.OrderTypeValue.STOP_LOSS_LIMIT ||
                orderType.type == AppConstants.OrderTypeValue.TAKE_PROFIT_LIMIT ||
                orderType.type == AppConstants.OrderTypeValue.OCO

    val isMarketLike: Boolean
        get() = orderType.type == AppConstants.OrderTypeValue.MARKET ||
                orderType.type == AppConstants.OrderTypeValue.STOP_LOSS ||
                orderType.type == AppConstants.OrderTypeValue.TAKE_PROFIT ||
                orderType.type == AppConstants.OrderTypeValue.OCO

    /**
     * True from either the isOCO flag or a strategy string of exactly "oco". The strategy compares
     * are case-sensitive.
     */
    val isOcoOrder: Boolean
        get() = isOCO || "oco" == strategy

    val isOtoco: Boolean
        get() = "otoco" == strategy

    val isOto: Boolean
        get() = "oto" == strategy

    val isAnyOcoOrOto: Boolean
        get() = isOcoOrder || isOtoco || isOto

    val amountValue: Double
        get() = FormatUtils.parseDoubleSafe(amount)

    val executedPriceValue: Double
        get() = FormatUtils.parseDoubleSafe(executedPrice)

    val totalValue2: Double
        get() = FormatUtils.parseDoubleSafe(total)

    val feeAmountValue: Double
        get() = FormatUtils.parseDoubleSafe(feeAmount)

    val priceValue: Double
        get() = FormatUtils.parseDoubleSafe(price)

    val stopPriceValue: Double
        get() = FormatUtils.parseDoubleSafe(stopPrice)

    val activatePriceValue: Double
        get() = FormatUtils.parseDoubleSafe(activatePrice)

    /**
     * A working order triggers at its price. Otherwise the activate price is used while a trailing
     * date exists, else 0.0.
     */
    val triggerValue: Double
        get() = if (isWorking) {
            priceValue
        } else if (hasValidTrailingDate()) {
            activatePriceValue
        } else {
            0.0
        }

    /**
     * A price of "0" or an empty price falls back to stopPrice.
     */
    val effectivePrice: Double
        get() = if (FormatUtils.isPositiveNumber(price)) priceValue else stopPriceValue

    val filledAmountValue: Double
        get() = FormatUtils.parseDoubleSafe(filledAmount)

    val updateDateTime: Long
        get() = FormatUtils.parseLongSafe(updateDate)

    val finishDateTime: Long
        get() = FormatUtils.parseLongSafe(finishDate)

    val startDateTime: Long
        get() = FormatUtils.parseLongSafe(startDate)

    val trailingDateTime: Long
        get() = FormatUtils.parseLongSafe(trailingDate)

    /**
     * Adds a separating space only when a sign exists, so an empty sign yields an empty string.
     */
    val stopSignDisplay: String
        get() = if (stopSign.isNotEmpty()) stopSign + " " else stopSign

    fun hasNewPartialTrade(): Boolean {
        return newPartialTrade != null
    }

    /**
     * Picks a down (U+25BC) or up (U+25B2) triangle from the trigger subtype and side. A buy
     * stop-loss points down, a buy take-profit points up, and sells are the reverse. A null or
     * other subtype gives "".
     */
    val sortArrow: String
        get() = when (orderSubType?.type) {
            AppConstants.TriggerTypeValue.TS_TYPE_STOP_LOSS,
            AppConstants.TriggerTypeValue.TS_TYPE_STOP_LOSS_LIMIT -> if (isBuy) "\u25BC" else "\u25B2"
            AppConstants.TriggerTypeValue.TS_TYPE_TAKE_PROFIT,
            AppConstants.TriggerTypeValue.TS_TYPE_TAKE_PROFIT_LIMIT -> if (isBuy) "\u25B2" else "\u25BC"
            else -> ""
        }

    /**
     * Starts from the decoded existing string and overwrites it with the current field values.
     * Current values win on a clash, and keys found only in the old string are kept.
     */
    fun mergeOrderCodified() {
        val fields = SCDBGenericItem.itemFields(this)
        val data = SCDBGenericItem.parseOrderCodified(orderCodified)
        for ((k, v) in fields) {
            data[k] = v
        }
        orderCodified = SCDBGenericItem.serializeOrderCodified(data)
    }

    val closeReasonMessage: String
        get() {
            var msg = ""
            // A known code's localized message takes priority. An unknown code leaves msg empty,
            // so the free-text closeReason is used instead.
            if (closeReasonCode.isNotEmpty()) {
                msg = when (closeReasonCode) {
                    "tle" -> StringResources.getString(R.string.close_reason_message_1)
                    "ple" -> StringResources.getString(R.string.close_reason_message_2)
                    else -> ""
                }
            }
            if (msg.isEmpty() && closeReason.isNotEmpty()) {
                msg = closeReason
            }
            return msg
        }

    /**
     * Requires a non-empty string whose parsed value is not negative.
     */
    fun hasValidTrailingDate(): Boolean {
        return trailingDate.length > 0 && trailingDateTime >= 0L
    }

    val formattedUpdateDate: String
        get() = if (FormatUtils.isNumeric(updateDate)) FormatUtils.formatTimestampLocale(updateDateTime, DATE_FORMAT) else ""

    val formattedFinishDate: String
        get() = if (FormatUtils.isNumeric(finishDate)) FormatUtils.formatTimestampLocale(finishDateTime, DATE_FORMAT) else ""

    val formattedStartDate: String
        get() = if (FormatUtils.isNumeric(startDate)) FormatUtils.formatTimestampLocale(startDateTime, DATE_FORMAT) else ""

    /**
     * A contract count is converted to base units. For example, amount "10" with contract size
     * 0.01 displays 0.1.
     */
    val amountDisplay: String
        get() = if (amountIsContracts) {
            val tempContractSize = if (contractSize > 0) contractSize else infoItem.contractSize
            FormatUtils.formatPlainValue(FormatUtils.multiplyScaled(FormatUtils.parseDoubleSafe(amount), tempContractSize))
        } else {
            amount
        }

    val filledAmountDisplay: String
        get() = if (amountIsContracts) {
            val tempContractSize = if (contractSize > 0) contractSize else infoItem.contractSize
            FormatUtils.formatPlainValue(FormatUtils.multiplyScaled(FormatUtils.parseDoubleSafe(filledAmount), tempContractSize))
        } else {
            filledAmount
        }

    fun hasAmount(): Boolean {
        return FormatUtils.isPositiveNumber(amount)
    }
    val title: String
        get() = StringResources.getString(if (isBuy) R.string.long_title else R.string.short_title)

    /**
     * The result depends on the market kind. Inverse markets multiply filledAmount by
     * marketFiatValue, or return 0.0 without a quote currency. Quanto markets multiply
     * filledAmount, the converted executed price and a settle factor. Linear markets multiply
     * executed price, filled amount and marketFiatValue, so 20000 × 0.5 × 1 = 10000.
     */
    fun getFiatValue(marketFiatValue: Double): Double {
        if (infoItem.isInverse) {
            return if (infoItem.hasQuoteCurrency()) FormatUtils.multiplyScaled(FormatUtils.parseDoubleSafe(filledAmount), marketFiatValue) else  0.0
        } else if(infoItem.isQuanto) {
            // This local name shadows the property, so this.executedPrice is used to read the
            // stored string.
            val executedPrice = ContractValueCalculator.convertToFiat(infoItem, FormatUtils.parseDoubleSafe(this.executedPrice))
            val settleSuffix = infoItem.settleCurrency?.uppercase()?:""
            // The BTC price is the factor when the settle currency is BTC. Every other settle
            // currency, fiat or not, uses 1.0.
            val factorBySettle = when (settleSuffix) {
                "BTC" -> MarketStatsStore.getBtcPrice()
                else -> if (FormatUtils.isFiatCurrency(settleSuffix)) 1.0 else 1.0
            }
            return FormatUtils.multiplyThree(FormatUtils.parseDoubleSafe(filledAmount), executedPrice, factorBySettle)
        } else {
            hasInfoFlag()
            return FormatUtils.multiplyScaled(FormatUtils.multiplyScaled(FormatUtils.parseDoubleSafe(executedPrice), FormatUtils.parseDoubleSafe( filledAmount)), marketFiatValue)
        }
    }

    fun hasError(): Boolean {
        return error != null
    }

    fun hasInfoFlag(): Boolean {
        return infoItem.isFutures
    }

    val isFokOrIoc: Boolean
        get() = timeInForce?.type == AppConstants.TimeInForceValue.FOK || timeInForce?.type == AppConstants.TimeInForceValue.IOC

    /**
     * The trade id is the dedupe key, so repeated deliveries of the same fill are ignored. Storing
     * a copy keeps later changes to the caller's object out of this order. The recalculation runs
     * with the default contract size and updates the total.
     */
    fun addPartialTrade(
        partialTrade: KTPartialTradeDetailItem,
        recalculateOrderValue: Boolean = false,
    ) {
        if (!hasPartialTrade(partialTrade.tradeId)) {
            partialTrades.add(KTPartialTradeDetailItem().copyFrom(partialTrade))
            if (recalculateOrderValue) {
                updatePartialTradeTotals(partialTrade.tradeId)
            }
        }
    }

    /**
     * Keeps the flag and the matching info row in sync. In session shows "true" in red, otherwise
     * "false" in green. Without such a row, only the flag changes.
     */
    fun setInSession(inSession: Boolean) {
        orderInSession = inSession
        val item = findOrderInSessionItem()
        if (item != null) {
            if (inSession) {
                item.setValue("true")
                item.setColorAttr(R.attr.negativeRed)
            } else {
                item.setValue("false")
                item.setColorAttr(R.attr.positiveGreen)
            }
        }
    }

    /**
     * Returns the first ORDER_IN_SESSION row, or null if none exists.
     */
    fun findOrderInSessionItem(): KTOrderDetailInfoItem? {
        for (i in orderInfoItems) {
            if (i.type == AppConstants.OrderDetailInfoType.ORDER_IN_SESSION) {
                return i
            }
        }
        return null
    }

    fun addParameter(parameter: KTOrderParameterType) {
        parameters.add(parameter)
    }

    /**
     * Iterates over an ArrayList snapshot so a concurrent add cannot disturb the loop.
     */
    fun hasFlaggedPartialTrade(): Boolean {
        if (partialTrades.isNotEmpty()) {
            for (trade in ArrayList(partialTrades)) {
                if (trade.isFlagged) {
                    return true
                }
            }
        }
        return false
    }

    fun clearPartialTrades() {
        partialTrades.clear()
    }

    /**
     * Linear scan by tradeId over a snapshot. An id shared by several trades still matches once.
     */
    fun hasPartialTrade(tradeId: String): Boolean {
        for (trade in ArrayList(partialTrades)) {
            if (trade.tradeId == tradeId) {
                return true
            }
        }
        return false
    }

    /**
     * For linear markets only, it rebuilds filledAmount, executedPrice and optionally total from
     * the trades. Fees are summed for every market type. For example, trades of 1 for quote 100
     * and 3 for quote 312 give filled 4 and price 412 / 4 = 103.
     */
    fun updatePartialTradeTotals(
        tradeId: String = "",
        contractSize: Double = 0.0,
        updateTotal: Boolean = true,
    ) {
        if (partialTrades.isNotEmpty()) {
            if (!infoItem.isQuanto && !infoItem.isInverse) {
                var tmpQuote = 0.0
                var tempFilledAmount = 0.0
                for (trade in ArrayList(partialTrades)) {
                    tmpQuote = FormatUtils.addSafe(tmpQuote, trade.quoteValue)
                    tempFilledAmount = FormatUtils.addSafe(tempFilledAmount, trade.tradedAmountValue
                    )
                }
                filledAmount = FormatUtils.formatPlainValue(tempFilledAmount)
                // Divides by filledAmountValue, which parses the string just formatted, not the
                // raw sum.
                var calculatedPrice = FormatUtils.divideScaled(tmpQuote, filledAmountValue)
                //round to the allowed price decimals
                if (infoItem.isAvailableInExchange) {
                    val allowedDecimals = infoItem.allowedPriceDecimals
                    if (FormatUtils.countDecimals(FormatUtils.formatPlainValue(calculatedPrice)) > allowedDecimals) {
                        calculatedPrice = FormatUtils.parseDoubleSafe(
                            FormatUtils.formatDecimalWithPrecision(
                                calculatedPrice, allowedDecimals
                            )
                        )
                    }
                }
                executedPrice = FormatUtils.formatPlainValue(calculatedPrice)
                if (updateTotal) {

                    //apply the contract size when one is passed
                    total = if (contractSize > 0) {
                        val bcs = contractSize
                        FormatUtils.formatPlainValue(
                            FormatUtils.multiplyScaled(
                                FormatUtils.multiplyScaled(tempFilledAmount, bcs),
                                calculatedPrice
                            )
                        )
                    } else {
                        FormatUtils.formatPlainValue(FormatUtils.multiplyScaled(tempFilledAmount, calculatedPrice))
                    }
                }
            }
            // This runs even for quanto and inverse markets, so fees stay current there while the
            // amounts are left alone.
            var tempFee = 0.0
            for (trade in ArrayList(partialTrades)) {
                tempFee = FormatUtils.addSafe(tempFee, trade.feeValue)
            }
            feeAmount = FormatUtils.formatPlainValue(tempFee)
            // The first trade's currency is taken as the fee asset for the whole sum.
            feeAsset = partialTrades.first().feeCurrency
        }
    }

    /**
     * Only the finish date and status change. Amounts, prices and totals keep their current
     * values.
     */
    fun markFilled(finishDate: String) {
        this.finishDate = finishDate
        status = KTOrderStatus(AppConstants.OrderStatusValue.FILLED)
    }

    /**
     * A filled order uses the executed price times the filled amount. Otherwise it uses the limit
     * price, or the stop price when the price is not positive, times the amount.
     * infoItem.contractSize scales the result whenever it is positive. For example, price 50 ×
     * amount 2 × 0.1 = 10.
     */
    fun updateTotalFromInfo() {
        val calculated = if (isFilled) {
            FormatUtils.multiplyScaled(executedPriceValue, filledAmountValue,
            )
        } else if (priceValue > 0) {
            FormatUtils.multiplyScaled(priceValue, amountValue,
            )
        } else {
            FormatUtils.multiplyScaled(stopPriceValue, amountValue,
            )
        }
        total = FormatUtils.formatPlainValue(if (infoItem.contractSize > 0) FormatUtils.multiplyScaled(calculated, infoItem.contractSize) else calculated)
    }

    /**
     * Uses the same price and amount choice as updateTotalFromInfo. This one scales by the order's
     * own contractSize, and only when amountIsContracts is set.
     */
    fun recalculateTotal() {
        var calculatedTotal = if (isFilled) {
            FormatUtils.multiplyScaled(executedPriceValue, filledAmountValue,
            )
        } else if (priceValue > 0) {
            FormatUtils.multiplyScaled(priceValue, amountValue,
            )
        } else {
            FormatUtils.multiplyScaled(stopPriceValue, amountValue,
            )
        }
        if (amountIsContracts && contractSize > 0) {
            calculatedTotal = FormatUtils.multiplyScaled(calculatedTotal, contractSize)
        }
        total = FormatUtils.formatPlainValue(
            calculatedTotal
        )
    }
}
