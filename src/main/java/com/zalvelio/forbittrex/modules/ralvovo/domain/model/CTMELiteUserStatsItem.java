/*
 * Holds one mode's results of an account as read-only values; every field has a get-prefixed
 * accessor and, apart from userId and premium, a second short-named one that returns the same
 * field, so callers may use either.
 */
package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

/** A master's results for one trading mode, as the ranking and the search card show them. */
public class CTMELiteUserStatsItem {
    /**
     * Strings start empty and numbers at zero, so the blank record that CTMEUserItem.statsFor
     * returns for a mode without results reads as an empty alias and zero figures instead of
     * nulls.
     */
    private String userId = "";
    private String alias = "";
    private String k5Value = "";
    private boolean premium;
    private double roe;
    private double netProfit;
    private double openProfit;
    private double winRate;
    private int tradeCount;

    public String getUserId() {
        return userId;
    }

    public String getAlias() {
        return alias;
    }

    public String alias() {
        return alias;
    }

    public String getK5Value() {
        return k5Value;
    }

    public String k5Value() {
        return k5Value;
    }

    public boolean isPremium() {
        return premium;
    }

    public double getRoe() {
        return roe;
    }

    public double nRoe() {
        return roe;
    }

    public double getNetProfit() {
        return netProfit;
    }

    public double nProfit() {
        return netProfit;
    }

    public double getOpenProfit() {
        return openProfit;
    }

    public double openProfit() {
        return openProfit;
    }

    public double getWinRate() {
        return winRate;
    }

    public double winRate() {
        return winRate;
    }

    public int getTradeCount() {
        return tradeCount;
    }

    public int tradeCount() {
        return tradeCount;
    }
}
