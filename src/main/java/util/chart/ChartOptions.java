package util.chart;

/**
 * The chart's periods and types as the user picks them (labels) and as TradingView's chart takes them (values: its
 * "interval" and "style"), index for index.
 */
public final class ChartOptions {
    public static final String[] periodLabels = {"1m", "5m", "15m", "30m", "1h", "4h", "1D", "1W"};
    public static final String[] periodValues = {"1", "5", "15", "30", "60", "240", "D", "W"};

    public static final String[] typeLabels = {"Candles", "Bars", "Line", "Area", "Heikin Ashi"};
    public static final String[] typeValues = {"1", "0", "2", "3", "8"};

    private ChartOptions() {
    }
}
