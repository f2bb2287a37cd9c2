/*
 * Declares what a chart indicator screen implements: list, title, note, error, loading and warning
 * displays, index and value setters, pair, type, name, item, value and page views, and handlers
 * for indicator lifecycle events and edits such as add, remove, toggle and select.
 */
package app.trading.listener;

import java.util.ArrayList;

public interface ChartIndicatorCallbacks {

    void showIndicatorList(ArrayList indicators, int selected);
    void hideIndicatorList();
    void showIndicatorTitle(String title);
    void showIndicatorNote(String note);
    void showIndicatorError(String error);
    void showIndicatorLoading();
    void setIndicatorIndex(int index);
    void setIndicatorValue(double value);
    void clearIndicators();

    void onIndicatorsStart();
    void onIndicatorsStop();
    void onIndicatorsRefresh();
    void onIndicatorAdd();
    void onIndicatorRemove();
    void onIndicatorEdit();
    void onIndicatorToggle();
    void onIndicatorSelect();
    void onIndicatorDone();

    void showIndicatorPair(String symbol, String market, double startDate);
    void showIndicatorType(String id);
    void showIndicatorNames(ArrayList names);
    void showIndicatorItems(ArrayList items);
    void showIndicatorValues(ArrayList values, String price, String changes);
    void showIndicatorPage(ArrayList indicators, int status);
    void showIndicatorWarning(String warning);
}
