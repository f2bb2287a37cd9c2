/*
 * Declares order book events: a typed OrderBookResponse on load, or updates that carry raw bid and
 * ask lists with their counts.
 */
package app.trading.callbacks;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;

import java.util.ArrayList;

public interface OrderBookCallback {
	void onOpen();

	void onBookCleared();

	void onClose();

	void onFailure();

	void onBookUpdated(ArrayList bids, ArrayList asks, String symbol, String action, int bidCount, int askCount);

	void onBookLoaded(OrderBookResponse response);
}
