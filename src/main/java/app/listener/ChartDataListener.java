/*
 * Declares chart callbacks: one delivers a raw data list with two boolean flags, one passes a
 * label, and the rest are no-argument lifecycle hooks.
 */
package app.listener;

import java.util.ArrayList;

public interface ChartDataListener {

    void onChartDataSet(ArrayList data, boolean hasData, boolean flag);
    void onChartRefresh();
    void onChartDone();
    void onChartKill();
    void onChartExpand();
    void onChartFetch();
    void onChartInit();
    void onChartStop();
    void onChartStart();
    void onChartLabel(String label);
}
