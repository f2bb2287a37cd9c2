package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

/**
 * Carries one market summary together with a possible error.
 */
public interface MarketSummaryCallback {
    void onResult(MarketSummaryItem item, GenericError error);
}
