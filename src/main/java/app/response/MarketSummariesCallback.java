package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import java.util.ArrayList;

/**
 * Carries market summaries together with a possible error.
 */
public interface MarketSummariesCallback {
    void onResult(ArrayList<MarketSummaryItem> items, GenericError error);
}
