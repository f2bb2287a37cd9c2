package app.util;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The exchange info of every market loaded, per (symbol, trading mode), for lookups by symbol or coin. */
public final class ExchangeInfoStore {

    private static final Map<String, ExchangeInfoItem> items = new ConcurrentHashMap<>();

    private ExchangeInfoStore() {
    }

    private static String key(String symbol, String tradingMode) {
        return (tradingMode != null ? tradingMode.toUpperCase() : "") + ":" + symbol.toUpperCase();
    }

    public static void save(String symbol, ExchangeInfoItem info, String tradingMode) {
        if (symbol != null && info != null) {
            items.put(key(symbol, tradingMode), info);
        }
    }

    /**
     * Info of a market symbol ("BTCUSDT") or of a coin ("BTC", quoted in the mode's quote
     * currency) in a trading mode; null when not loaded.
     */
    public static ExchangeInfoItem getExchangeInfo(String symbolOrCoin, String tradingMode) {
        if (symbolOrCoin == null) {
            return null;
        }
        ExchangeInfoItem info = items.get(key(symbolOrCoin, tradingMode));
        if (info == null) {
            info = items.get(key(symbolOrCoin + FormatUtils.getQuoteCurrency(tradingMode), tradingMode));
        }
        return info;
    }
}
