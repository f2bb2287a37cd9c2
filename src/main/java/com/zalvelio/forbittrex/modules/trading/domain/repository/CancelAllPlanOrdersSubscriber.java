/*
 * Final stage of the non-spot cancel-all. It reports success as a new CancelAllOrdersResponse plus
 * completion to the original subscriber held by its parent. A failed or null response, or an
 * error, becomes a single null emission without completion.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCCancelAllOrdersResponse;

import rx.Subscriber;

class CancelAllPlanOrdersSubscriber extends Subscriber {
    final CancelAllOrdersSubscriber parent;
    CancelAllPlanOrdersSubscriber(CancelAllOrdersSubscriber p) { super(); parent = p; }
    public void handlePlanCancelResponse(KUCCancelAllOrdersResponse planResponse) {
        if (planResponse != null && planResponse.isSuccess()) {
            CancelAllOrdersResponse response = new CancelAllOrdersResponse();
            parent.subscriber.onNext(response);
            parent.subscriber.onCompleted();
        } else {
            parent.subscriber.onNext(null);
        }
    }
    @Override
    public void onError(Throwable throwable) { parent.subscriber.onNext(null); }
    @Override
    public void onCompleted() { }
    @Override
    public void onNext(Object obj) { handlePlanCancelResponse((KUCCancelAllOrdersResponse)obj); }
}
