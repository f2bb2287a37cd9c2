package openpositions.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

/**
 * The labels a user gives to open positions, kept on the device per symbol and side.
 */
public class PositionLabels {

    private static final String PREFS = "position_labels";

    private static String key(OpenPositionResponse position) {
        return position.getSymbol() + "_" + (position.isBuy() ? "long" : "short");
    }

    public static String getLabel(Context context, OpenPositionResponse position) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getString(key(position), "");
    }

    /** An empty label removes the position's label. */
    public static void setLabel(Context context, OpenPositionResponse position, String label) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (label == null || label.trim().isEmpty()) {
            editor.remove(key(position));
        } else {
            editor.putString(key(position), label.trim());
        }
        editor.apply();
    }
}
