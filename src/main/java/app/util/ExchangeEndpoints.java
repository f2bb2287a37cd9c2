/*
 * Maps three Bitget API URLs to local JSON file names in a map built once by MapUtils.mapOf; that
 * map is unmodifiable, so puts throw.
 */
package app.util;

import java.util.Map;

public interface ExchangeEndpoints {
    Map bitgetEndpoints = MapUtils.mapOf(
            "https://api.bitget.com/api/v2/spot/public/symbols", "apiExchangeInfo.json",
            "https://api.bitget.com/api/v2/mix/market/contracts?productType=usdt-futures", "fapiExchangeInfo.json",
            "https://api.bitget.com/api/v2/mix/market/contracts?productType=usdc-futures", "fapiUSDCExchangeInfo.json"
    );
}
