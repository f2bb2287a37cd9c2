package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionResponse;

/**
 * Carries the exchange's close-position response with a possible error, or a broker's result (null on failure).
 */
public interface ClosePositionCallback {
    void onResult(ClosePositionResponse response, GenericError error);
    void onBrokerResult(BrokerTradeResult result);
}
