package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

/** Trading results of a Bk account: ROE and win rate as fractions, profits in USDT, number of trades. */
public class CTBkUserStatsItem {
    private double roe;
    private double profit;
    private double openProfit;
    private int tradeCount;
    private double winRate;

    public double getRoe() {
        return roe;
    }

    public double getProfit() {
        return profit;
    }

    public double getOpenProfit() {
        return openProfit;
    }

    public int getTradeCount() {
        return tradeCount;
    }

    public double getWinRate() {
        return winRate;
    }
}
