/*
 * Declares exchange screen events. onError and onNotice share the same three-String shape.
 * onHideProgress, onConnected, onEmpty and onPriceChanged match TradingViewCallbacks exactly, so a
 * class that implements both interfaces satisfies each with a single method.
 */
package app.trading.callbacks;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

public interface ExchangeCallbacks {
	void onError(String message, String code, String detail);

	void onEmpty();

	void onSummaryShown(String pair, String symbol, MarketSummaryItem itemFx, double value, int price, boolean isDemo);

	void onHideProgress();

	void onExchangeLoaded(String exchange, String symbol, String countryCode, ExchangeInfoItem exchangeName);

	void onNotice(String message, String code, String detail);

	void onSettingsChanged(String actualActual, String pairName, String tag, boolean lines, boolean candles);

	void onInfo(String message);

	void onMarketsReset();

	void onConnected();

	void onPriceChanged(double price, String pair);

	/**
	 * isActualDemo is a String here, unlike the boolean isDemo in onSummaryShown.
	 */
	void onRequestSent(String actualHeight, String actualValue, String isActualDemo);
}
