/*
 * Runs when the retry timer fires: it reads the repository's retry stage and then places the
 * close-position order again, sending the result to the original downstream subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import java.util.TimerTask;

class ClosePositionRetryTask extends TimerTask {

    final ClosePositionOrderSubscriber parent;

    ClosePositionRetryTask(ClosePositionOrderSubscriber parent)
    {
        this.parent = parent;
    }

    @Override
    public void run()
    {
        OrdersRepository.readRetryStage(parent.parent.repository);
        parent.parent.placeOrder(parent.subscriber);
    }
}
