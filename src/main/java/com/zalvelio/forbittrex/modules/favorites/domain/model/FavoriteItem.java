package com.zalvelio.forbittrex.modules.favorites.domain.model;

/**
 * A market the user marked as favourite: its base currency (market), quote currency and, when
 * known, the exchange's symbol of the pair.
 */
public class FavoriteItem {
    private final String market;
    private final String currency;
    private final String symbol;

    public FavoriteItem(String market, String currency, String symbol) {
        this.market = market;
        this.currency = currency;
        this.symbol = symbol;
    }

    public String getMarket() {
        return market;
    }

    public String getCurrency() {
        return currency;
    }

    public String getSymbol() {
        return symbol;
    }
}
