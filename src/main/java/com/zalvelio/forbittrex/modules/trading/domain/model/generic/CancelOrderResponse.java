package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Answer of a cancelled order; the error is set only when the cancel failed.
 */
public class CancelOrderResponse {
    private GenericError error;

    public GenericError getError() {
        return error;
    }
}
