/*
 * Holds a leverage value with a margin type and separate long and short leverage, all starting at
 * leverage 1, an empty margin type and zero long and short values. getFormattedLeverage and
 * getLeverageString render the same leverage as text, one through FormatUtils and one through
 * String.valueOf.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import app.util.FormatUtils;

public class LeverageItem {
    double leverage = 1;
    String marginType;
    double longLeverage;
    double shortLeverage;

    public LeverageItem() {
        this.leverage = 1;
        this.marginType = "";
        this.longLeverage = 0;
        this.shortLeverage = 0;
    }

    public double getLeverage() {
        return leverage;
    }

    public String getFormattedLeverage() {
        return FormatUtils.formatDecimalPadded(leverage, 2, false);
    }

    public String getLeverageString() {
        return String.valueOf(leverage);
    }

    public String getMarginType() {
        return marginType;
    }

    public double getLongLeverage() {
        return longLeverage;
    }

    public double getShortLeverage() {
        return shortLeverage;
    }

    public void setLeverage(double leverage) {
        this.leverage = leverage;
    }

    public void setMarginType(String marginType) {
        this.marginType = marginType;
    }

    /**
     * Text that FormatUtils.isNumeric rejects, such as "x", leaves leverage at 1 instead of
     * throwing; numeric text such as "5" becomes 5.0.
     */
    public LeverageItem(String leverage){
        if (FormatUtils.isNumeric(leverage))
            this.leverage = Double.valueOf(leverage);

        this.marginType = "";
        this.longLeverage = 0;
        this.shortLeverage = 0;

    }
}
