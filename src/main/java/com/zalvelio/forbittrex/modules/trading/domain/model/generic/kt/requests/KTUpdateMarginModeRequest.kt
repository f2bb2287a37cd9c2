/*
 * Request to switch one exchange item to the given margin mode, optionally holding its current
 * leverage privately.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

class KTUpdateMarginModeRequest(
    val infoItem: ExchangeInfoItem, 
    val marginMode: KTMarginModeType, 
    private var currentLeverage: String = ""
) : KTGenericRequest()
