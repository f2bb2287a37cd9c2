package app.security;

import com.github.mikephil.charting.formatter.ValueFormatter;

import app.util.FormatUtils;

/**
 * Value label of a wallet pie slice: the fiat amount with the given decimals, then the currency.
 */
public class PieValueFormatter extends ValueFormatter {

    private final int decimals;
    private final String currency;

    public PieValueFormatter(int decimals, String currency) {
        this.decimals = decimals;
        this.currency = currency;
    }

    @Override
    public String getFormattedValue(float value) {
        String amount = FormatUtils.formatDecimal(value, true, true, decimals);
        return currency != null && !currency.isEmpty() ? amount + " " + currency : amount;
    }
}
