/*
 * Same method as GenericBalanceCallback, but Java treats the two as distinct, non-interchangeable
 * types.
 */
package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse;

public interface GenericBalanceReceiver {
    void onResult(GenericBalanceResponse response, GenericError error);
}
