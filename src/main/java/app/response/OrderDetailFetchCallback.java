package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;

/**
 * Carries an order detail together with a possible error.
 */
public interface OrderDetailFetchCallback {
    void onResult(OrderDetailResponse response, GenericError error);
}
