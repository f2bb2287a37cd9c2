package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;

/**
 * Carries the outcome of an exchange request as an error (null on success), or a broker's result (null on failure).
 */
public interface TradeCallback {
    void onSuccess(BrokerTradeResult result);
    void onResult(GenericError error);
}
