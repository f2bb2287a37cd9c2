package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

/** A position of a master or a copier, open or closed (closed ones carry their realised profit). */
public class CTMEPositionItem {
    private String id = "";
    private String symbol = "";
    private String side = "";
    private double size;
    private double entryPrice;
    private double leverage;
    private double profit;
    private boolean open;

    public String getId() {
        return id;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getSide() {
        return side;
    }

    public double getSize() {
        return size;
    }

    public double getEntryPrice() {
        return entryPrice;
    }

    public double getLeverage() {
        return leverage;
    }

    public double getProfit() {
        return profit;
    }

    public boolean isOpen() {
        return open;
    }
}
