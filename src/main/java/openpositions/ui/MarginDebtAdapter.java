package openpositions.ui;

import android.app.Activity;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;

import java.util.ArrayList;

import app.util.FormatUtils;

/** Margin debt rows: what is borrowed of each coin and its fiat value, with the interest owed. */
public class MarginDebtAdapter extends BalanceRowAdapter {

    public MarginDebtAdapter(Activity activity, ArrayList balances, String fiatSymbol) {
        super(activity, balances, fiatSymbol);
    }

    @Override
    protected double amountOf(CurrencyBalanceItem item) {
        return item.getBorrowed();
    }

    @Override
    protected double fiatOf(CurrencyBalanceItem item) {
        return item.getBorrowedFiat();
    }

    @Override
    protected String detailOf(CurrencyBalanceItem item) {
        return FormatUtils.formatDecimalWithPrecision(item.getInterest(), 8);
    }
}
