package util

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/**
 * Values of contracts in the currency they settle in.
 */
object ContractValueCalculator {

    /**
     * A quanto contract is worth its price times the market's multiplier in the settle currency
     * (a market without a multiplier counts 1 per unit); other markets keep the price.
     */
    @JvmStatic
    fun convertToFiat(infoItem: ExchangeInfoItem, price: Double): Double {
        if (!infoItem.isQuanto || infoItem.multiplier <= 0) return price
        return price * infoItem.multiplier
    }
}
