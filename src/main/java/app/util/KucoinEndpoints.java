/*
 * Maps two KuCoin sandbox URLs to JSON file names through the two-pair MapUtils.mapOf, giving an
 * unmodifiable map.
 */
package app.util;

import java.util.Map;

public interface KucoinEndpoints {
    Map kucoinEndpoints = MapUtils.mapOf(
            "https://openapi-sandbox.kucoin.com/api/v1/spot/public/symbols", "apiExchangeInfoTsnt.json",
            "https://api-sandbox-futures.kucoin.com/v1/exchangeInfo", "fapiExchangeInfoTsnt.json"
    );
}
