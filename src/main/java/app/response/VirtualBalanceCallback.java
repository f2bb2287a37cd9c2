/*
 * Result callback pairing a VirtualBalanceResponse with a GenericError, matching the other balance
 * callbacks' response-plus-error shape.
 */
package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.VirtualBalanceResponse;

public interface VirtualBalanceCallback {
    void onResult(VirtualBalanceResponse response, GenericError error);
}
