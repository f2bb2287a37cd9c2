/*
 * Result callback pairing a GenericBalanceResponse with a GenericError; GenericBalanceReceiver
 * declares an identical method.
 */
package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse;

public interface GenericBalanceCallback {
    void onResult(GenericBalanceResponse response, GenericError error);
}
