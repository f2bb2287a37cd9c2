package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * Outcome of a trade placed through the broker: completed, rejected by the broker, or failed
 * before it reached it.
 */
public class BrokerTradeResult {

    public enum Status { COMPLETED, REJECTED, FAILED }

    private final Status status;

    public BrokerTradeResult(Status status) {
        this.status = status;
    }

    public boolean isCompleted() {
        return status == Status.COMPLETED;
    }

    public boolean isRejected() {
        return status == Status.REJECTED;
    }

    public boolean isFailed() {
        return status == Status.FAILED;
    }
}
