/*
 * Result callback pairing a MarginBalanceResponse with a GenericError, matching the other balance
 * callbacks' response-plus-error shape.
 */
package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;

public interface MarginBalanceCallback {
    void onResult(MarginBalanceResponse response, GenericError error);
}
