package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * The wallet of a trading mode.
 */
class KTWalletItem
