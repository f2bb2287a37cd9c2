package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for the mark and index price of one futures market. */
class KTMarkInfoRequest(val infoItem: ExchangeInfoItem) : KTGenericRequest()
