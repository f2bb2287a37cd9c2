/*
 * Constant coin symbol lists: tracked coins, base and quote sets, and an empty array.
 */
package app.util;

public interface CoinLists {
    String[] coinList = new String[]{"BTC", "USDT", "USDC", "KCS", "DAI", "TUSD", "PAX", "TRX", "NEO"};
    String[] baseCoins = new String[]{"BTC", "USDT"};
    String[] quoteCoins = new String[]{"USDT", "USD"};
    String[] emptyList = new String[0];
}
