/*
 * Carries one position's figures as read-only accessors; isOpen decides which of them apply, and
 * CTMEUserItem splits an account's positions into open and closed lists by it.
 */
package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

/** A position of a copy-trading account: open (with its unrealised PnL) or closed (with its realised PnL). */
public class CTMEPositionItem {
    private String id = "";
    private String symbol = "";
    private String side = "";
    private double size;
    private double entryPrice;
    /**
     * Read only for closed positions: the presenter's viewPosition adds the close price line just
     * when isOpen is false.
     */
    private double closePrice;
    private double leverage;
    private double pnl;
    private boolean open;

    public String id() {
        return id;
    }

    public String symbol() {
        return symbol;
    }

    public String side() {
        return side;
    }

    public double size() {
        return size;
    }

    public double entryPrice() {
        return entryPrice;
    }

    public double closePrice() {
        return closePrice;
    }

    public double leverage() {
        return leverage;
    }

    public double pnl() {
        return pnl;
    }

    public boolean isOpen() {
        return open;
    }
}
