package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

/**
 * Holds the one position a screen hands to the next (the position detail opened from a list).
 */
public class PositionCache {

    private static PositionCache instance;

    private OpenPositionResponse position;

    public static synchronized PositionCache getInstance(Context context) {
        if (instance == null) {
            instance = new PositionCache();
        }
        return instance;
    }

    public synchronized void storePosition(OpenPositionResponse position) {
        this.position = position;
    }

    public synchronized OpenPositionResponse getPosition() {
        return position;
    }

    public synchronized void clear() {
        position = null;
    }
}
