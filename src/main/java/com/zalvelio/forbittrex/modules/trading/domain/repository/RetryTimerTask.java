package com.zalvelio.forbittrex.modules.trading.domain.repository;

import java.util.TimerTask;

/**
 * Runs on a java.util.Timer thread, not on the subscriber's scheduler.
 */
class RetryTimerTask extends TimerTask
{
    final CreateOrderSubscriber subscriber;

    RetryTimerTask(CreateOrderSubscriber _subscriber)
    {
        super();
        subscriber = _subscriber;
    }

    @Override
    public void run()
    {
        // The retry stage is read before the order is placed again.
        OrdersRepository.readRetryStage(subscriber.placement.repository);
        subscriber.placement.placeOrder(subscriber.subscriber);
    }
}
