/*
 * Supplies BalanceRowAdapter with each row's values from a CurrencyBalanceItem. The held balance
 * and its fiat value fill the amount columns. The available amount, formatted to eight decimals,
 * becomes the detail text.
 */
package openpositions.ui;

import android.app.Activity;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;

import java.util.ArrayList;

import app.util.FormatUtils;

/** Isolated (per-coin) margin wallet rows: the coin's balance and fiat value, with the amount still available. */
public class MarginCoinAdapter extends BalanceRowAdapter {

    public MarginCoinAdapter(Activity activity, ArrayList balances, String fiatSymbol) {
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
        // Unlike the cross-margin rows, this detail has no minus sign: it is the amount still
        // available, not a debt.
        return FormatUtils.formatDecimalWithPrecision(item.getAvailable(), 8);
    }
}
