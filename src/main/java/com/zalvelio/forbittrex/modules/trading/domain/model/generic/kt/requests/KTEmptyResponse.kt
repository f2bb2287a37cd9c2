package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

/**
 * The answer of a call whose only outcome is success: it carries nothing.
 */
class KTEmptyResponse
