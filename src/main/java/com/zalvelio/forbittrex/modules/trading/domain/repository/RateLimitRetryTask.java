/*
 * Retries a rate-limited sell order by calling readRetryStage, then placing it again with the
 * parent's subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import java.util.TimerTask;

class RateLimitRetryTask extends TimerTask {
    final KucoinSellOrderSubscriber parent;
    RateLimitRetryTask(KucoinSellOrderSubscriber parent) {
        this.parent = parent;
    }
    public void run() {
        OrdersRepository.readRetryStage(parent.placement.repository);
        parent.placement.placeOrder(parent.subscriber);
    }
}
