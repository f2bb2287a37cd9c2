/*
 * Result callback pairing a FundingBalanceResponse with a GenericError, the same
 * response-plus-error shape as the other balance callbacks.
 */
package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FundingBalanceResponse;

public interface FundingBalanceCallback {
    void onResult(FundingBalanceResponse response, GenericError error);
}
