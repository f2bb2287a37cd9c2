package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

/** Asks for the leverage settings of every market. */
class KTGetAllLeverageItemsRequest : KTGenericRequest()
