package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.SellOrderResponse;

/**
 * Carries the exchange's sell-order response with a possible error, or a broker's result (null on failure).
 */
public interface SellOrderCallback {
    void onSuccess(BrokerTradeResult result);
    void onResult(SellOrderResponse response, GenericError error);
}
