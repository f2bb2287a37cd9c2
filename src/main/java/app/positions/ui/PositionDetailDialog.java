package app.positions.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

/** A position's detail in a dialog (MainRDActivity.showPositionDetail), and the two lines a position row shows. */
public final class PositionDetailDialog {
    private PositionDetailDialog() {
    }

    public static void show(Activity activity, OpenPositionResponse position) {
        new AlertDialog.Builder(activity)
                .setTitle(title(activity, position))
                .setMessage(values(activity, position))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Symbol, side and leverage. */
    static String title(Activity context, OpenPositionResponse p) {
        return context.getString(R.string.close_panel_position, p.getSymbol(), context.getString(p.isBuy() ? R.string.long_title : R.string.short_title), p.getLeverage());
    }

    /** Size, mark price, liquidation price and unrealised PnL. */
    static String values(Activity context, OpenPositionResponse p) {
        return context.getString(R.string.close_panel_position_values, String.valueOf(Math.abs(p.getQuantity())),
                String.valueOf(p.getMarkPrice()), String.valueOf(p.getLiquidationPrice()), String.valueOf(p.getUnrealisedPnl()));
    }
}
