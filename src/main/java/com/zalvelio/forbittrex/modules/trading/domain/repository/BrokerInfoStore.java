package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;

/**
 * The broker flags of each account slot's key, one entry per trading mode ("EXCHANGE" for spot,
 * "FUTURES"), kept on the device in BrokerInfoItem's "/"-separated form.
 */
public class BrokerInfoStore {
    private static final String PREFS = "broker_info";
    private static BrokerInfoStore instance;

    private final SharedPreferences preferences;

    private BrokerInfoStore(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized BrokerInfoStore getInstance(Context context) {
        if (instance == null) {
            instance = new BrokerInfoStore(context);
        }
        return instance;
    }

    /** Stores the item for its account slot and trading mode, replacing the one stored before. */
    public void save(BrokerInfoItem item, String tradingMode) {
        preferences.edit().putString(tradingMode + "_" + item.getAccountIndex(), item.toString()).apply();
    }
}
