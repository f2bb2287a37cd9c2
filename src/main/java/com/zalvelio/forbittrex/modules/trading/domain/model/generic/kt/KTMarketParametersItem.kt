package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import app.util.AppConstants
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarginModeType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionModeType

/**
 * The trading parameters of a futures market that the user can change (parameterTypes) and their
 * current values; a value stays null (or empty) until it is loaded.
 */
class KTMarketParametersItem {
    var marginMode: KTMarginModeType? = null
    var positionMode: KTPositionModeType? = null
    var leverage = KTLeverageItem()
    var parameterTypes = ArrayList<AppConstants.MarketParameterType>()

    fun isLoaded(type: AppConstants.MarketParameterType): Boolean {
        return when (type) {
            AppConstants.MarketParameterType.MARGIN_MODE -> marginMode != null
            AppConstants.MarketParameterType.POSITION_MODE -> positionMode != null
            AppConstants.MarketParameterType.LEVERAGE -> leverage.leverage.isNotEmpty()
        }
    }

    val isLeverageEnabled: Boolean
        get() = parameterTypes.contains(AppConstants.MarketParameterType.LEVERAGE)

    /**
     * Long and short positions have their own leverage only in hedge mode with isolated margin.
     */
    val hasSplitLeverage: Boolean
        get() = positionMode?.type == AppConstants.PositionMode.HEDGE && marginMode?.type == AppConstants.MarginMode.ISOLATED
}
