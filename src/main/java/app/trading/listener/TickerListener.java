package app.trading.listener;

import java.util.ArrayList;

/**
 * Declares ticker callbacks as abstract void methods that carry a raw list, price and key Strings
 * and doubles.
 */
public interface TickerListener {

    void onVisible();
    void onStart();
    void onTick();
    void onRefresh();
    /**
     * Raw list, so elements are unchecked.
     */
    void onListLoaded(ArrayList entries, String key);
    void onStop();
    void onError(String error);
    void onFinish();
    /**
     * The price arrives as a String while amount is a double, so the two need different handling.
     */
    void onPriceUpdated(String price, String key, double amount);
    void onVolumeChanged(double amountVolume);

}
