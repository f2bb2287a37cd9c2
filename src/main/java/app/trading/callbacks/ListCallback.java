/*
 * Declares seven list display events; onItemsShown delivers raw ArrayList items with a title, a
 * pair and two ints.
 */
package app.trading.callbacks;

import java.util.ArrayList;

public interface ListCallback {
	void onRefresh();

	void onClear();

	void onLoading();

	void onEmpty();

	void onRetry();

	void onItemsShown(ArrayList items, String title, String pair, int current, int to);

	void onDismiss();
}
