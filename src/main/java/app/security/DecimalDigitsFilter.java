package app.security;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Input filter of an amount field: at most digitsBefore digits before the decimal point and
 * digitsAfter after it (no point at all when digitsAfter is 0). An edit whose result breaks that
 * is refused; deleting is always allowed.
 */
public class DecimalDigitsFilter implements InputFilter {

    private final Pattern pattern;

    public DecimalDigitsFilter(int digitsBefore, int digitsAfter) {
        if (digitsAfter > 0) {
            pattern = Pattern.compile("[0-9]{0," + digitsBefore + "}(\\.[0-9]{0," + digitsAfter + "})?");
        } else {
            pattern = Pattern.compile("[0-9]{0," + digitsBefore + "}");
        }
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (end <= start) {
            return null;
        }
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        return pattern.matcher(result).matches() ? null : "";
    }
}
