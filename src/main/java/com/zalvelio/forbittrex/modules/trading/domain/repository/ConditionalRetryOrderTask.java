/*
 * Places a futures order again after a rate-limit delay. It first calls readRetryStage on the
 * repository, then calls placeOrder with the original downstream, so the retried result reaches
 * the same caller.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import java.util.TimerTask;

class ConditionalRetryOrderTask extends TimerTask {
    final FuturesOrderSubscriber subscriber;

    ConditionalRetryOrderTask(FuturesOrderSubscriber subscriber) {
        this.subscriber = subscriber;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public void run() {
        OrdersRepository.readRetryStage(this.subscriber.owner.repository);
        this.subscriber.owner.placeOrder(this.subscriber.downstream);
    }
}
