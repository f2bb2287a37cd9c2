/*
 * Same method as FuturesBalanceCallback, but Java treats the two as distinct types that cannot
 * stand in for each other.
 */
package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;

public interface FuturesBalanceReceiver {
    void onResult(FuturesBalanceResponse response, GenericError error);
}
