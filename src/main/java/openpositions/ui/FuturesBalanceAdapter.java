/*
 * Fills the shared wallet rows for futures accounts: the amount column shows the total balance,
 * the fiat column its fiat value, and the detail line the unrealized PnL.
 */
package openpositions.ui;

import android.app.Activity;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;

import java.util.ArrayList;

import app.util.FormatUtils;

/** Futures wallet rows: the margin coin's equity and fiat value, with its unrealized PnL. */
public class FuturesBalanceAdapter extends BalanceRowAdapter {

    public FuturesBalanceAdapter(Activity activity, ArrayList balances, String fiatSymbol) {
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
        // Four decimals, against eight for the amount and two for the fiat value in the shared row
        // binding.
        return FormatUtils.formatDecimalWithPrecision(item.getUnrealizedPnl(), 4);
    }
}
