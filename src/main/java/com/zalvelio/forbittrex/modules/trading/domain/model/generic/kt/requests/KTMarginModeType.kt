/*
 * Wraps one margin mode value so a request can carry it.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.util.AppConstants

class KTMarginModeType(val type: AppConstants.MarginMode)
