package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * The leverage of a futures market as text: the single value, the long and short values when
 * they are set apart, and the market's maximum. isEnabled tells whether leverage can be changed.
 */
class KTLeverageItem {
    var leverage: String = ""
    var longLeverage: String = ""
    var shortLeverage: String = ""
    var maxLeverage: String = ""
    var isEnabled = false
}
