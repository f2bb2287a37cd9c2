package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;

/**
 * Carries the broker account info together with a possible error.
 */
public interface AccountInfoCallback {
    void onResult(BrokerInfoItem brokerInfoItem, GenericError error);
}
