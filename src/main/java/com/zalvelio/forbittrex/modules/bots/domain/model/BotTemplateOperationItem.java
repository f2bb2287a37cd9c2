package com.zalvelio.forbittrex.modules.bots.domain.model;

/**
 * One operation of a bot template: its kind, the comparator that fires it, the trigger and price offsets with their
 * units, the multiplier, and for trailing operations the stop offset with its unit and whether early orders are placed.
 */
public class BotTemplateOperationItem {
    public static final int TYPE_BUY = 0;
    public static final int TYPE_SELL = 1;
    public static final int TYPE_STOP_LOSS = 2;
    public static final int TYPE_BUY_STOP = 3;
    public static final int TYPE_TRAILING_SELL = 4;
    public static final int TYPE_TRAILING_BUY = 5;

    private int type;
    private String comparator;
    private double priceOffset;
    private String priceSign;
    private double triggerOffset;
    private String triggerSign;
    private double multiplier;
    private double stopOffset;
    private String stopSign;
    private boolean earlyOrders;

    public BotTemplateOperationItem(int type, String comparator, String triggerSign, String priceSign, String stopSign) {
        this.type = type;
        this.comparator = comparator;
        this.triggerSign = triggerSign;
        this.priceSign = priceSign;
        this.stopSign = stopSign;
        this.multiplier = 1;
    }

    /** The comparator symbol, "<=" or ">=". */
    public String getComparator() {
        return comparator;
    }

    /** The price offset. */
    public double getPriceOffset() {
        return priceOffset;
    }

    /** The unit of the price offset. */
    public String getPriceSign() {
        return priceSign;
    }

    /** The trigger offset. */
    public double getTriggerOffset() {
        return triggerOffset;
    }

    /** The unit of the trigger offset. */
    public String getTriggerSign() {
        return triggerSign;
    }

    /** The multiplier of the operation's amount. */
    public double getMultiplier() {
        return multiplier;
    }

    /** The kind: 0 buy, 1 sell, 2 stop loss, 3 buy stop, 4 trailing sell, 5 trailing buy. */
    public int getType() {
        return type;
    }

    /** The trailing stop offset. */
    public double getStopOffset() {
        return stopOffset;
    }

    /** The unit of the trailing stop offset. */
    public String getStopSign() {
        return stopSign;
    }

    /** Whether early orders are placed. */
    public boolean isEarlyOrders() {
        return earlyOrders;
    }

    public void setComparator(String comparator) {
        this.comparator = comparator;
    }

    public void setPriceOffset(double priceOffset) {
        this.priceOffset = priceOffset;
    }

    public void setPriceSign(String priceSign) {
        this.priceSign = priceSign;
    }

    public void setTriggerOffset(double triggerOffset) {
        this.triggerOffset = triggerOffset;
    }

    public void setTriggerSign(String triggerSign) {
        this.triggerSign = triggerSign;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public void setStopOffset(double stopOffset) {
        this.stopOffset = stopOffset;
    }

    public void setStopSign(String stopSign) {
        this.stopSign = stopSign;
    }

    public void setEarlyOrders(boolean earlyOrders) {
        this.earlyOrders = earlyOrders;
    }
}
