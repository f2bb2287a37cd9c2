/*
 * Wraps a single available-margin figure, readable only through its getter.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

public class UserMargin {
    double availableMargin;

    public double getAvailableMargin() {
        return availableMargin;
    }
}
