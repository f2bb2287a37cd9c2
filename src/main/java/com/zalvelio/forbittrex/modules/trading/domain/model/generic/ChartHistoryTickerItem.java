/*
 * Holds one price bar read by Gson from JSON, whose single-letter keys map onto open, high, low,
 * close, volume and time; symbol and isMinutesChart carry no annotation, so Gson would match them
 * only by their field names.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ChartHistoryTickerItem {

    /**
     * Read from the BV key and writable by setBv, but no getter here returns it.
     */
    @SerializedName("BV")
    double bv;

    @SerializedName("C")
    double close;
    @SerializedName("H")
    double high;
    @SerializedName("L")
    double low;
    @SerializedName("O")
    double open;

    String symbol;
    /**
     * Gson parses this with the date handling of whichever Gson instance does the reading.
     */
    @SerializedName("T")
    Date time;
    @SerializedName("V")
    double volume;

    /**
     * False unless setMinutesChart or a matching JSON key sets it.
     */
    boolean isMinutesChart = false;

    public double getClose() {
        return close;
    }

    public double getHigh() {
        return high;
    }

    public double getLow() {
        return low;
    }

    public double getOpen() {
        return open;
    }

    public String getSymbol() {
        return symbol;
    }

    public Date getTime() {
        return time;
    }

    public double getVolume() {
        return volume;
    }

    public boolean isMinutesChart() {
        return isMinutesChart;
    }

    public void setBv(double bv) {
        this.bv = bv;
    }

    public void setClose(double close) {
        this.close = close;
    }

    public void setHigh(double high) {
        this.high = high;
    }

    public void setLow(double low) {
        this.low = low;
    }

    public void setMinutesChart(boolean minutesChart) {
        isMinutesChart = minutesChart;
    }

    public void setOpen(double open) {
        this.open = open;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
