package com.zalvelio.forbittrex.modules.newcharts.domain.model;

/**
 * A study drawn on the chart (its TradingView name, e.g. "RSI@tv-basicstudies"), shown or hidden.
 */
public class ChartIndicatorItem {
    private String name;
    private boolean enabled;

    public ChartIndicatorItem(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() { return name; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
