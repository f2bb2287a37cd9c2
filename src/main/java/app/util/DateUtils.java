package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Dates written and read in the given patterns (e.g. "yyyy-MM-dd"). */
public final class DateUtils {

    private DateUtils() {
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, AppConstants.LocaleHolder.locale).format(date);
    }

    /** The date, or null when the text does not match the pattern. */
    public static Date parseDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, AppConstants.LocaleHolder.locale).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Rewrites a date from one pattern to another; "" when it does not match the first. */
    public static String convertDate(String text, String fromPattern, String toPattern) {
        Date date = parseDate(text, fromPattern);
        return date != null ? formatDate(date, toPattern) : "";
    }
}
