/*
 * Request for a new leverage value, kept as a string, on one exchange item and side, long by
 * default.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

class KTUpdateLeverageRequest(
    val infoItem: ExchangeInfoItem, 
    val leverage: String, 
    val isLong: Boolean = true
) : KTGenericRequest() {
    /**
     * Both modes stay null unless a caller sets them after construction.
     */
    var marginMode: KTMarginModeType? = null
    var positionMode: KTPositionModeType? = null
}
