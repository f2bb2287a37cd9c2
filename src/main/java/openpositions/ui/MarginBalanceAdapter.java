/*
 * Fills BalanceRowAdapter's three per-row values from each CurrencyBalanceItem. The amount and
 * fiat columns come from the coin's held balance. The detail text is the borrowed amount,
 * formatted to eight decimals, with a minus sign in front.
 */
package openpositions.ui;

import android.app.Activity;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;

import java.util.ArrayList;

import app.util.FormatUtils;

/** Cross-margin wallet rows: the coin's balance and fiat value, with what is borrowed of it. */
public class MarginBalanceAdapter extends BalanceRowAdapter {

    public MarginBalanceAdapter(Activity activity, ArrayList balances, String fiatSymbol) {
        super(activity, balances, fiatSymbol);
    }

    @Override
    protected double amountOf(CurrencyBalanceItem item) {
        return item.getBalance();
    }

    @Override
    protected double fiatOf(CurrencyBalanceItem item) {
        return item.getBalanceFiat();
    }

    @Override
    protected String detailOf(CurrencyBalanceItem item) {
        // The minus is added to the formatted text rather than by negating the number, so every
        // row shows it, even one with nothing borrowed.
        return "-" + FormatUtils.formatDecimalWithPrecision(item.getBorrowed(), 8);
    }
}
