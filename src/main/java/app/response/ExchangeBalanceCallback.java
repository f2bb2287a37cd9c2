/*
 * Result callback pairing an ExchangeBalanceResponse with a GenericError, in the
 * response-plus-error shape the balance callbacks share.
 */
package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeBalanceResponse;

public interface ExchangeBalanceCallback {
    void onResult(ExchangeBalanceResponse response, GenericError error);
}
