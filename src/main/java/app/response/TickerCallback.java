/*
 * Result callback that hands over a TickerResponse together with a GenericError.
 */
package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

public interface TickerCallback {
    void onResult(TickerResponse ticker, GenericError error);
}
