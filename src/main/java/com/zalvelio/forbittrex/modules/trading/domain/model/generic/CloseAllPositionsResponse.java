package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Answer of closing every position; the error is set only when the close failed.
 */
public class CloseAllPositionsResponse {
    private GenericError error;

    public GenericError getError() {
        return error;
    }
}
