/*
 * Wraps one position side value so it can travel as a type.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.util.AppConstants

class KTPositionSide(val type: AppConstants.PositionSideValue)
