/*
 * Declares the view callbacks of an alert list screen: showing, hiding and clearing the list,
 * title, message, error, loading, empty and warning displays, setters for the selected index and
 * price, grouped, filtered and per-market views, and handlers for start, stop, refresh, add,
 * remove, edit, toggle, select and done events.
 */
package app.trading.listener;

import java.util.ArrayList;

public interface AlertListCallbacks {

    void showAlertList(ArrayList alerts);
    void hideAlertList();
    void showAlertTitle(String text);
    void showAlertMessage(String text);
    void showAlertError(String text);
    void showAlertLoading();
    void setAlertIndex(int index);
    void setAlertPrice(double price);
    void clearAlertList();

    void onAlertsStart();
    void onAlertsStop();
    void onAlertsRefresh();
    void onAlertAdd();
    void onAlertRemove();
    void onAlertEdit();
    void onAlertToggle();
    void onAlertSelect();
    void onAlertDone();

    void showAlertPair(String type, String created, double amount);
    void showAlertNote(String market);
    void hideAlertNote();
    void showAlertItems(ArrayList prices);
    void showAlertGroups(ArrayList buy, int buySelected, boolean reverseBuy, ArrayList sell, int sellSelected, boolean reverseSell);
    void showAlertsByMarket(ArrayList categories, String message);
    void showAlertsFiltered(ArrayList entries, String message);
    void showAlertEmpty();
    void showAlertWarning(String text);
}
