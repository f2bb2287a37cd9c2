package callbacks;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlineItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradeValueItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarkInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem;

/**
 * Events of the public market stream of the current symbol. Not the same contract as
 * app.trading.callbacks.MarketCallback.
 */
public interface MarketCallback {
    void onLastTrade(KTLastTradeValueItem item);

    void onTicker24h(KTTicker24hItem item);

    /**
     * The ticker of the symbol's fiat quote pair.
     */
    void onTickerPrice(KTTicker24hItem item);

    /**
     * The ticker of the symbol's fiat exchange pair.
     */
    void onTickerVolume(KTTicker24hItem item);

    void onMarkInfo(KTMarkInfoItem item);

    void onKline(KTKlineItem item);

    void onOrderBook(KTOrderBookItem item);

    void onBooksUpdate(KTOrderBookItem item);

    void onConnectionState(boolean connected);
}
