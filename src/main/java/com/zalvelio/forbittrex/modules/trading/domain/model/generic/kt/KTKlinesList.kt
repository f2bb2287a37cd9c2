package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import app.util.AppConstants

/**
 * The candles of one market at one interval, oldest first; empty with no interval when nothing
 * was loaded.
 */
class KTKlinesList(
    val items: ArrayList<KTKlineItem> = ArrayList(),
    val interval: AppConstants.KlineInterval? = null,
)
