package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BuyOrderResponse;

/**
 * Carries the exchange's buy-order response with a possible error, or a broker's result (null on failure).
 */
public interface BuyOrderCallback {
    void onSuccess(BrokerTradeResult result);
    void onResult(BuyOrderResponse response, GenericError error);
}
