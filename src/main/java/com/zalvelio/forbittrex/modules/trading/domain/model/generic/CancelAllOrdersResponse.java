package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Answer of cancelling every order; the error is set only when the cancel failed.
 */
public class CancelAllOrdersResponse {
    private GenericError error;

    public GenericError getError() {
        return error;
    }

    public void setError(GenericError error) {
        this.error = error;
    }
}
