/*
 * Carries one market ticker: bid, ask, last, mark and index prices plus the 24-hour-style
 * statistics. Only some fields have setters here; the rest are read as they stand.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

public class TickerResponse {
    double ask, bid, index, last, mark, volume, baseVolume, high, low, priceChange, priceChangePercent;
    String currency, timestamp;

    public double getAsk() {
        return ask;
    }

    public double getBid() {
        return bid;
    }

    public double getIndex() {
        return index;
    }

    public double getLast() {
        return last;
    }

    public double getMark() {
        return mark;
    }

    public void setAsk(double ask) {
        this.ask = ask;
    }

    public void setBid(double bid) {
        this.bid = bid;
    }

    public void setLast(double last) {
        this.last = last;
    }

    public void setMark(double mark) {
        this.mark = mark;
    }

    /**
     * The parameter name differs from the field, so this stores percentChange into
     * priceChangePercent.
     */
    public void setPercentChange(double percentChange) {
        this.priceChangePercent = percentChange;
    }
}
