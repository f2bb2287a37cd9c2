/*
 * Holds only an isClosed flag, false until something writes it.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

public class ClosePositionResponse {
    boolean isClosed = false;

    public boolean isClosed() {
        return isClosed;
    }

}
