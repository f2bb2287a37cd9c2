/*
 * Result callback pairing a FuturesBalanceResponse with a GenericError; FuturesBalanceReceiver
 * declares an identical method.
 */
package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;

public interface FuturesBalanceCallback {
    void onResult(FuturesBalanceResponse response, GenericError error);
}
