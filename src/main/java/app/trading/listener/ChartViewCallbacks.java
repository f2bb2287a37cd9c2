/*
 * Declares the show and hide calls for a chart's loading state.
 */
package app.trading.listener;

public interface ChartViewCallbacks {

    void showChartLoading();
    void hideChartLoading();
}
