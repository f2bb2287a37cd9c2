/*
 * Declares alert callbacks as abstract void methods, so an implementing class must supply each one
 * and none hands a value back to the caller.
 */
package app.trading.listener;

import java.util.ArrayList;

public interface AlertListener {

    void onClear();
    void onThresholdChanged(double threshold);
    /**
     * This and onAlertListUpdated take a raw ArrayList, so the compiler checks no element type and
     * the implementer must cast elements to whatever the caller stored.
     */
    void onAlertsLoaded(ArrayList alertList, String value);
    void onAlertTitle(String alertTitle);
    void onAlertRemoved(String alertKey);
    void onPriceTarget(double targetPrice);
    void onAlertTriggered(String alertKey);
    void onVisible();
    void onStart();
    void onAlertListUpdated(ArrayList alertList, String title);
    void onStop();
    void onTick();
    void onRefresh();
    void onFinish();
    void onError(String error);
    void onDismiss();
    void onAlertPriceUpdated(String alertKey, String value, double alertValue);
    void onAlertMessage(String alertValue);

}
