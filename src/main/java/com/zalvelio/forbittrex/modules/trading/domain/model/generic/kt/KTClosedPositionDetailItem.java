/*
 * Holds one closed futures position as text fields filled through its setters, with numeric
 * getters that parse that text on demand. The market info and side are fixed at construction.
 * finalizeItem should run after the last setter: it trims the two average prices and the closed
 * size to the market's precision, and a later setter would put back untrimmed text.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionSide;

import app.util.FormatUtils;

/**
 * A closed futures position from the exchange's position history: average open and close prices,
 * the closed size, the values at entry and exit, the realised PnL and the open/close times.
 */
public class KTClosedPositionDetailItem {
    /**
     * May be null; finalizeItem then leaves every value as it was set.
     */
    private final ExchangeInfoItem infoItem;
    private final KTPositionSide positionSide;
    /**
     * Text fields start empty rather than null, so their getters return "" until a setter gives
     * them a value.
     */
    private String positionId = "";
    private String openAvgPrice = "";
    private String closeAvgPrice = "";
    private String closeTotalPosition = "";
    private String entryPrice = "";
    private String exitPrice = "";
    private String exitPriceAlt = "";
    private String pnl = "";
    private String createTime = "";
    private String updateTime = "";
    private long createTimestamp;
    private long updateTimestamp;

    public KTClosedPositionDetailItem(ExchangeInfoItem infoItem, KTPositionSide positionSide) {
        this.infoItem = infoItem;
        this.positionSide = positionSide;
    }

    public String getPositionId() {
        return positionId;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public String getOpenAvgPrice() {
        return openAvgPrice;
    }

    public void setOpenAvgPrice(String openAvgPrice) {
        this.openAvgPrice = openAvgPrice;
    }

    public String getCloseAvgPrice() {
        return closeAvgPrice;
    }

    public void setCloseAvgPrice(String closeAvgPrice) {
        this.closeAvgPrice = closeAvgPrice;
    }

    public String getCloseTotalPosition() {
        return closeTotalPosition;
    }

    public void setCloseTotalPosition(String closeTotalPosition) {
        this.closeTotalPosition = closeTotalPosition;
    }

    public String getEntryPrice() {
        return entryPrice;
    }

    public void setEntryPrice(String entryPrice) {
        this.entryPrice = entryPrice;
    }

    public String getExitPrice() {
        return exitPrice;
    }

    public void setExitPrice(String exitPrice) {
        this.exitPrice = exitPrice;
    }

    public String getExitPriceAlt() {
        return exitPriceAlt;
    }

    public void setExitPriceAlt(String exitPriceAlt) {
        this.exitPriceAlt = exitPriceAlt;
    }

    public String getPnl() {
        return pnl;
    }

    public void setPnl(String pnl) {
        this.pnl = pnl;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }

    /** The closed size, in the market's units. */
    public double getTotalPosition() {
        return FormatUtils.parseDoubleSafe(closeTotalPosition);
    }

    /**
     * Reads openAvgPrice, not entryPrice, so the value follows the average open price that
     * finalizeItem trims.
     */
    public double getEntryPriceValue() {
        return FormatUtils.parseDoubleSafe(openAvgPrice);
    }

    /**
     * Reads closeAvgPrice, not exitPrice or exitPriceAlt.
     */
    public double getExitPriceValue() {
        return FormatUtils.parseDoubleSafe(closeAvgPrice);
    }

    /**
     * Once every field is set: average prices with more decimals than the market allows are cut to
     * its price decimals, and the closed size to its amount decimals.
     */
    public void finalizeItem() {
        // Without market info, or for a market that is not available on the exchange, nothing is
        // trimmed.
        if (infoItem == null || !infoItem.isAvailableInExchange()) return;
        // Both average prices use the market's price decimals, while the closed size below uses
        // its amount decimals.
        openAvgPrice = limitDecimals(openAvgPrice, infoItem.getAllowedPriceDecimals());
        closeAvgPrice = limitDecimals(closeAvgPrice, infoItem.getAllowedPriceDecimals());
        closeTotalPosition = limitDecimals(closeTotalPosition, infoItem.getAllowedDecimals());
    }

    private static String limitDecimals(String value, int decimals) {
        // Text that is not numeric, such as the empty default, comes back unchanged. So does a
        // value already within the limit, which keeps its exact text as received.
        if (!FormatUtils.isNumeric(value) || FormatUtils.countDecimals(value) <= decimals) return value;
        // The number is formatted to the given count of decimals and parsed back, then written as
        // plain decimal text.
        return FormatUtils.formatPlainValue(FormatUtils.parseDoubleSafe(FormatUtils.formatDecimalWithPrecision(FormatUtils.parseDoubleSafe(value), decimals)));
    }
}
