/*
 * Repeats a spot order after a rate-limit delay. It calls readRetryStage on the repository, then
 * the owner's placeOrder with the original downstream, so the caller gets the retried result.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import java.util.TimerTask;

class RetryOrderTask extends TimerTask {
    final SpotOrderSubscriber subscriber;

    RetryOrderTask(SpotOrderSubscriber subscriber) {
        this.subscriber = subscriber;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public void run() {
        OrdersRepository.readRetryStage(this.subscriber.owner.repository);
        this.subscriber.owner.placeOrder(this.subscriber.downstream);
    }
}
