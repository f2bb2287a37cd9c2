package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's record of the orders the app placed: one list of entries per journal name, kept in
 * shared preferences so it outlives the process. Only the newest MAX_ENTRIES of each list are kept.
 */
class OrderJournal {
    static final int MAX_ENTRIES = 1000;
    private static final String PREFS = "order_journal";

    private final SharedPreferences preferences;

    OrderJournal(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Builds an entry from alternating key and value strings, e.g. ("orderId", "1", "side", "buy"),
     * stamped with the time it was written.
     */
    static JSONObject entry(String... keysAndValues) {
        JSONObject entry = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                entry.put(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
            }
            entry.put("time", System.currentTimeMillis());
        } catch (JSONException ignored) {
        }
        return entry;
    }

    synchronized void append(String journal, JSONObject entry) {
        JSONArray entries = entries(journal);
        entries.put(entry);
        JSONArray kept = new JSONArray();
        for (int i = Math.max(0, entries.length() - MAX_ENTRIES); i < entries.length(); i++) {
            kept.put(entries.opt(i));
        }
        preferences.edit().putString(journal, kept.toString()).apply();
    }

    synchronized JSONArray entries(String journal) {
        try {
            return new JSONArray(preferences.getString(journal, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
