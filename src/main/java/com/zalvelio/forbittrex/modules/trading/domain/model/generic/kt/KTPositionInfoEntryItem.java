/*
 * Holds one side of a futures position as text values plus its settings. The market info is fixed
 * when the entry is built, and everything else is filled through setters. The margin mode,
 * leverage and hedge flag have getters, and KTPositionInfoItem reads its position's margin mode
 * and leverage from them. isLong works out the side from positionSide, treating an unset side as
 * long.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarginModeType;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionSide;

import app.util.AppConstants;

/**
 * One side (or the single side) of a futures position: its settings (margin mode, leverage,
 * hedge mode) and, when open, entry, liquidation and mark price, size, unrealized PnL, ROE in
 * percent, margin and notional value. Values are text as received or formatted.
 */
public class KTPositionInfoEntryItem {
    /**
     * Final, so one entry always belongs to the market it was built for.
     */
    private final ExchangeInfoItem infoItem;
    /**
     * Stays null until set, and KTPositionInfoItem.getMarginMode then also returns null for this
     * entry.
     */
    private KTMarginModeType marginMode;
    /**
     * Empty until set. KTPositionInfoItem returns this text as the long or short leverage when
     * this entry is that side.
     */
    private String leverage = "";
    private boolean hedgeMode;
    private String entryPrice = "";
    private String liquidationPrice = "";
    private String markPrice = "";
    private String positionAmount = "";
    private String unrealizedProfit = "";
    private String roe = "";
    private String margin = "";
    private String notional = "";
    /**
     * Null until set, which isLong reads as long.
     */
    private KTPositionSide positionSide;

    public KTPositionInfoEntryItem(ExchangeInfoItem infoItem) {
        this.infoItem = infoItem;
    }

    public ExchangeInfoItem getInfoItem() {
        return infoItem;
    }

    public KTMarginModeType getMarginMode() {
        return marginMode;
    }

    public void setMarginMode(KTMarginModeType marginMode) {
        this.marginMode = marginMode;
    }

    public String getLeverage() {
        return leverage;
    }

    public void setLeverage(String leverage) {
        this.leverage = leverage;
    }

    public boolean isHedgeMode() {
        return hedgeMode;
    }

    public void setHedgeMode(boolean hedgeMode) {
        this.hedgeMode = hedgeMode;
    }

    public void setEntryPrice(String entryPrice) {
        this.entryPrice = entryPrice;
    }

    public void setLiquidationPrice(String liquidationPrice) {
        this.liquidationPrice = liquidationPrice;
    }

    public void setMarkPrice(String markPrice) {
        this.markPrice = markPrice;
    }

    public void setPositionAmount(String positionAmount) {
        this.positionAmount = positionAmount;
    }

    public void setUnrealizedProfit(String unrealizedProfit) {
        this.unrealizedProfit = unrealizedProfit;
    }

    public void setRoe(String roe) {
        this.roe = roe;
    }

    public void setMargin(String margin) {
        this.margin = margin;
    }

    public void setNotional(String notional) {
        this.notional = notional;
    }

    public void setPositionSide(KTPositionSide positionSide) {
        this.positionSide = positionSide;
    }

    /**
     * Without a side set, the entry counts as long.
     */
    public boolean isLong() {
        // For example, no side set gives true, a LONG side gives true, and a side of any other
        // type gives false.
        return positionSide == null || positionSide.getType() == AppConstants.PositionSideValue.LONG;
    }
}
