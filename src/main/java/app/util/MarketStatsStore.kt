package app.util

import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository
import java.util.concurrent.ConcurrentHashMap

/**
 * Last prices and 24 h changes of the markets, kept per (symbol, trading mode) as the tickers and
 * trades arrive, so that balances and positions can be valued without another request.
 */
object MarketStatsStore {

    private val prices = ConcurrentHashMap<String, Double>()
    private val changes = ConcurrentHashMap<String, Double>()

    private fun key(symbol: String?, tradingMode: String?): String =
        (tradingMode ?: "EXCHANGE").uppercase() + ":" + (symbol ?: "").uppercase()

    @JvmStatic
    fun updateLastPrice(symbol: String?, price: Double, tradingMode: String?) {
        if (symbol == null || price.isNaN()) return
        prices[key(symbol, tradingMode)] = price
    }

    @JvmStatic
    fun updatePriceChange(symbol: String?, change: Double, tradingMode: String?) {
        if (symbol == null || change.isNaN()) return
        changes[key(symbol, tradingMode)] = change
    }

    /**
     * Price of a market symbol ("BTCUSDT") or of a coin ("BTC", looked up against the mode's quote
     * currency); 1 for the quote currency itself, 0 when not known yet.
     */
    @JvmStatic
    fun getPrice(symbolOrCoin: String?, tradingMode: String?): Double {
        if (symbolOrCoin == null) return 0.0
        val quote = FormatUtils.getQuoteCurrency(tradingMode)
        if (symbolOrCoin.equals(quote, ignoreCase = true)) return 1.0
        return prices[key(symbolOrCoin, tradingMode)]
            ?: prices[key(symbolOrCoin + quote, tradingMode)]
            ?: 0.0
    }

    /** 24 h change of a symbol or coin, as stored by [updatePriceChange]; 0 when not known. */
    @JvmStatic
    fun getPriceChange(symbolOrCoin: String?, tradingMode: String?): Double {
        if (symbolOrCoin == null) return 0.0
        val quote = FormatUtils.getQuoteCurrency(tradingMode)
        return changes[key(symbolOrCoin, tradingMode)]
            ?: changes[key(symbolOrCoin + quote, tradingMode)]
            ?: 0.0
    }

    /**
     * BTC price in the quote currency of a trading mode; with [anyMode] the price from another
     * mode stands in while this mode has none.
     */
    @JvmStatic
    fun getBtcPrice(tradingMode: String?, anyMode: Boolean): Double {
        val price = getPrice("BTC", tradingMode)
        if (price > 0.0 || !anyMode) return price
        for (mode in arrayOf("EXCHANGE", "FUTURES", "FUT_USDC", "MARGIN")) {
            val other = getPrice("BTC", mode)
            if (other > 0.0) return other
        }
        return 0.0
    }

    @JvmStatic
    fun getBtcPrice(): Double = getBtcPrice("EXCHANGE", true)

    /** A value in the quote currency of a trading mode, shown in the user's fiat currency with two decimals. */
    @JvmStatic
    fun formatFuturesValue(symbol: String?, value: Double?, tradingMode: String?): String {
        val quote = FormatUtils.getQuoteCurrency(tradingMode)
        val amount = (value ?: 0.0) * CurrenciesRepository.getInstance().getRate(quote)
        return FormatUtils.formatPaddedTwoDecimals(amount)
    }
}
