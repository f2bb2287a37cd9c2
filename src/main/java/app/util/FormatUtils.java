/*
 * Static helpers for a trading app: locale-aware number and price formatting, safe string parsing,
 * BigDecimal arithmetic on doubles, timestamp normalisation, AES-based string encoding and small
 * Android view, locale and device helpers. Most formatters turn a double into a BigDecimal with
 * ten decimals, choose a DecimalFormat pattern from the value's size or a caller's limits, and
 * return "0" when formatting throws. Four shared formatters are created with
 * AppConstants.LocaleHolder.locale and only get their patterns from initFormats, so every method
 * that uses them first checks formatsReady. Other shared state is two per-precision formatter
 * caches, the year-start second count set once at class load, and a cached timezone offset.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.Application;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import settings.AccountManager;
import settings.AppSettings;

/**
 * Abstract and made only of static members, so callers use it through static calls rather than
 * instances.
 */
public abstract class FormatUtils {
    /**
     * Builds a signature only for secrets of at least 13 characters; otherwise the result stays
     * "". Appending "000" makes m at least 16 characters, so both substrings are in range.
     * Example: a 13-character secret gives a 16-character m; s is m's chars 8 to 15 followed by
     * chars 0 to 7, then reversed, and serves as both the AES key and the IV for encrypting m.
     */
    public static String sign(String secret) {
        String signature = "";
        if(secret!=null){
            if( secret.length()>= 13){
                String m = secret + "000";
                String s = m.substring(8, 16) + m.substring(0, 8);
                s = new StringBuilder(s).reverse().toString();
                signature = encryptAes(s,s,m);
                // Base64.DEFAULT output from encryptAes carries line breaks, so they are stripped
                // to keep the signature on one line.
                signature = signature.replaceAll("\n", "");
            }
        }
        return signature;
    }

    /**
     * Output uses plainFormat: at most ten decimals, cut toward zero, with no trailing zeros and
     * no grouping. Because that pattern has no required integer digit, values below one print
     * without a leading zero, e.g. 0.5 gives ".5".
     */
    public static final String formatPlainDecimal(double value) {
        if (!formatsReady)
            initFormats();
        // new BigDecimal(double) keeps the exact binary expansion, so it is rounded to ten places
        // before formatting. NaN or infinite input makes this constructor throw
        // NumberFormatException, which this method does not catch.
        BigDecimal valueBD = new BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN);
        return plainFormat.format(valueBD);
    }

    /**
     * Maps a wallet type to its localized label through the Application singleton. A null or
     * unmatched type gives "".
     */
    public static String walletLabel(AppConstants.ExtraType walletType, boolean caps) {
        String label = "";

        if (walletType != null) {
            if (walletType == AppConstants.ExtraType.BALANCE_WALLET)
                label = Application.getInstance().getString(R.string.balance);
            else if (walletType == AppConstants.ExtraType.AVAILABLE_WALLET)
                label = Application.getInstance().getString(R.string.available);
            else if (walletType == AppConstants.ExtraType.WITHDRAWABLE_WALLET)
                label = Application.getInstance().getString(R.string.withdrawable);
            else if (walletType == AppConstants.ExtraType.TRADE_WALLET)
                label = Application.getInstance().getString(R.string.trades);
            else if (walletType == AppConstants.ExtraType.UPNL_WALLET)
                label = Application.getInstance().getString(R.string.unrealized_pnl_short);

            // toUpperCase without arguments uses the device's default locale, not the formatting
            // locale.
            if (caps)
                label = label.toUpperCase();
        }

        return label;
    }

    /**
     * Null input and strings shorter than two characters are returned unchanged. Longer ones get
     * an upper-case first letter and a lower-case rest, e.g. "bTC" becomes "Btc".
     */
    public static String capitalize(String str) {
        if (str == null || str.length() < 2)
            return str;

        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }

    public static final String formatIntPlain(int value) {
        if (!formatsReady)
            initFormats();
        BigDecimal valueBD = new BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN);
        return plainFormat.format(valueBD);
    }

    /**
     * Does nothing when either argument is null; flag 0 hides the keyboard without extra
     * conditions.
     */
    public static void hideKeyboard(Context context, View view) {
        if(view!=null && context!=null){
            InputMethodManager input = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(view.getWindowToken(), 0); //hide keyboard
        }
    }

    /**
     * Same as formatCurrencyAmount with isFee false.
     */
    public static String formatAmount(String symbol, double value, double denominator) {
        return FormatUtils.formatCurrencyAmount(symbol,value,denominator,false);
    }

    /**
     * Works like formatPlainDecimal; a long converts to BigDecimal exactly, so the ten-place scale
     * only adds zeros that the pattern then drops.
     */
    public static final String formatLongPlain(long value) {
        if (!formatsReady)
            initFormats();
        BigDecimal valueBD = new BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN);
        return plainFormat.format(valueBD);
    }
    /**
     * Seconds since the epoch at local midnight on the first day of the current year. The field
     * initializer runs before the static block below, so the computed value replaces this 0 rather
     * than being overwritten by it.
     */
    private static long startOfYear =0;
    /**
     * Uses the default time zone of Calendar.getInstance(). It runs once at class load, so the
     * value stays on the load year unless this method is called again.
     */
    public static void initStartOfYear(){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long startOfYearMilliseconds = calendar.getTime().getTime();
            // Divided by 1000 so the value matches the second-based timestamps produced by
            // normalizeTimestampSeconds, which isAfterYearStart compares against it.
            startOfYear = startOfYearMilliseconds/1000;
    }
    static {
        initStartOfYear();
    }
    /**
     * Set to true only at the end of initFormats; each user of the four shared formatters checks
     * it and calls initFormats first.
     */
    private static boolean formatsReady = false;
    /**
     * The four shared formatters are built with the locale at class load, but their patterns and
     * rounding modes come from initFormats.
     */
    private static DecimalFormat plainFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    private static DecimalFormat floorTwoFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    private static DecimalFormat ceilFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    private static DecimalFormat ceilTwoFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);

    /**
     * NaN and infinity give "0". Codes listed in AppConstants.fiatCurrencies get exactly two
     * decimals. Other symbols go to formatPriceAdaptive when a positive denominator is given, or
     * otherwise use a per-symbol pattern.
     */
    public static String formatCurrencyAmount(String symbol, double value, double denominator, boolean isFee) {

        if(Double.isNaN(value) || Double.isInfinite(value))
            return "0";

        if (FormatUtils.isFiatCurrency(symbol)) {
            if (!formatsReady)
                initFormats();



            // Non-negative fiat amounts are rounded HALF_DOWN on the exact binary value, then
            // truncated by the "0.00" formatter. Example: 1.005 is stored as 1.00499..., so it
            // prints "1.00".
            if(value>=0) {
                BigDecimal valueBD = new BigDecimal(value).setScale(2, RoundingMode.HALF_DOWN);
                return floorTwoFormat.format(valueBD);
            }else {
                // Negative fiat amounts are cut toward zero, e.g. -1.239 becomes -1.23. The UP
                // formatter leaves them unchanged because they already have two decimals.
                BigDecimal valueBD = new BigDecimal(value).setScale(2, RoundingMode.DOWN);
                return ceilTwoFormat.format(valueBD);
            }
        }
        else {
            // With a positive denominator the decimals follow its size. The cap of 8 never
            // shortens those patterns, since the longest has eight decimals.
            if(denominator >0){
                return formatPriceAdaptive(value,denominator,false,8);
            }else{
                DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                df.setRoundingMode(RoundingMode.DOWN);

                // Default pattern of two to eight decimals. It is kept only when symbol is null,
                // because every non-null symbol gets a pattern below.
                df.applyPattern("0.00######");
                String finalString = "-";
                try {

                    BigDecimal valueBD = new BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN);
                    df.setRoundingMode(RoundingMode.DOWN);
                    // Negative values are scaled toward zero instead of HALF_DOWN, matching the
                    // DOWN rounding the formatter uses.
                    if(value<0){
                        valueBD = new BigDecimal(value).setScale(10, RoundingMode.DOWN);
                        df.setRoundingMode(RoundingMode.DOWN);
                    }

                    // BTC shows four to six decimals and ETH or BCH two to four. Every other
                    // symbol, compared ignoring case, shows exactly two. All of them are
                    // truncated.
                    if (symbol != null) {
                        if (symbol.equalsIgnoreCase("BTC")) {
                            df.applyPattern("0.0000##");
                        }
                        else if (symbol.equalsIgnoreCase("ETH")) {
                            df.applyPattern("0.00##");
                        }
                        else if (symbol.equalsIgnoreCase("BCH")) {
                            df.applyPattern("0.00##");
                        }
                        else {
                            df.applyPattern("0.00");
                        }
                    }

                    finalString = df.format(valueBD);
                } catch (Exception e) {}

                // Stays "-" only if formatting threw inside the try block.
                return finalString;
            }

        }
    }


    /**
     * Walks the interfaces in the order the system returns them. It returns the first non-loopback
     * address whose text has no ':', which excludes IPv6 forms. Returns "" if none is found or
     * listing fails.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {

                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress();
                        if (ip.indexOf(':')<0)
                            return ip;
                    }
                }
            }
        } catch (Exception ex) {

        }
        return "";
    }

    /**
     * Can be called more than once; each call applies the same patterns again.
     * "########.##########" allows up to ten decimals with no forced zeros. The floor and ceiling
     * pairs differ only in truncating toward zero or rounding away from it.
     */
    public static void initFormats() {
        plainFormat.setRoundingMode(RoundingMode.DOWN);
        plainFormat.applyPattern("########.##########");
        floorTwoFormat.setRoundingMode(RoundingMode.DOWN);
        floorTwoFormat.applyPattern("0.00");
        ceilFormat.setRoundingMode(RoundingMode.UP);
        ceilFormat.applyPattern("########.##########");
        ceilTwoFormat.setRoundingMode(RoundingMode.UP);
        ceilTwoFormat.applyPattern("0.00");
        formatsReady = true;
    }

    /**
     * Returns the resolved attribute's data word, following references. A null context or an
     * exception gives 0, and an attribute that does not resolve leaves the new TypedValue's data
     * at 0.
     */
    public static int resolveThemeColor(Context context, int attributeColor) {
        if (context == null)
            return 0;
        try {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(attributeColor, typedValue, true);
            return typedValue.data;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Formats the connection's IPv4 int as dotted text. The catch blocks turn a null context, a
     * missing service or a missing connection info into "".
     */
    public static String getWifiIpAddress(Context context) {
        int ipAddress;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            try {
                ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                return Formatter.formatIpAddress(ipAddress);
            }catch (Exception exb){}
        }catch (Exception ex){}
        return "";
    }

    /**
     * Case-insensitive substring check; null gives false.
     */
    public static boolean containsBrk(String value) {
        return value != null && value.toLowerCase().contains("brk");
    }

    /**
     * Case-insensitive lookup of a three-letter currency code. Several codes share the same sign,
     * so the result cannot be mapped back to one code. Null or unlisted codes give "".
     */
    public static String getCurrencySymbol(String currency) {
        if (currency == null)
            return "";

        if (currency.equalsIgnoreCase("AED")) return "\u062f.\u0625";
        if (currency.equalsIgnoreCase("AUD")) return "$";
        if (currency.equalsIgnoreCase("BDT")) return "\u09f3";
        if (currency.equalsIgnoreCase("BGN")) return "\u043b\u0432";
        if (currency.equalsIgnoreCase("BRL")) return "R$";
        if (currency.equalsIgnoreCase("CAD")) return "$";
        if (currency.equalsIgnoreCase("CHF")) return "CHF";
        if (currency.equalsIgnoreCase("CLP")) return "$";
        if (currency.equalsIgnoreCase("COP")) return "$";
        if (currency.equalsIgnoreCase("CNY")) return "\u00a5";
        if (currency.equalsIgnoreCase("CZK")) return "K\u010d";
        if (currency.equalsIgnoreCase("DKK")) return "kr";
        if (currency.equalsIgnoreCase("EUR")) return "\u20ac";
        if (currency.equalsIgnoreCase("GBP")) return "\u00a3";
        if (currency.equalsIgnoreCase("GEL")) return "\u20be";
        if (currency.equalsIgnoreCase("HKD")) return "$";
        if (currency.equalsIgnoreCase("HRK")) return "kn";
        if (currency.equalsIgnoreCase("HUF")) return "ft";
        if (currency.equalsIgnoreCase("IDR")) return "Rp";
        if (currency.equalsIgnoreCase("INR")) return "\u20b9";
        if (currency.equalsIgnoreCase("ILS")) return "\u20aa";
        if (currency.equalsIgnoreCase("JPY")) return "\u00a5";
        if (currency.equalsIgnoreCase("KES")) return "Ksh";
        if (currency.equalsIgnoreCase("KRW")) return "\u20a9";
        if (currency.equalsIgnoreCase("LKR")) return "Rs";
        if (currency.equalsIgnoreCase("MAD")) return ".\u062f.\u0645";
        if (currency.equalsIgnoreCase("MXN")) return "$";
        if (currency.equalsIgnoreCase("MYR")) return "RM";
        if (currency.equalsIgnoreCase("NZD")) return "$";
        if (currency.equalsIgnoreCase("NGN")) return "\u20a6";
        if (currency.equalsIgnoreCase("NOK")) return "kr";
        if (currency.equalsIgnoreCase("PEN")) return "S/.";
        if (currency.equalsIgnoreCase("PHP")) return "\u20b1";
        if (currency.equalsIgnoreCase("PKR")) return "Rs";
        if (currency.equalsIgnoreCase("PLN")) return "z\u0142";
        if (currency.equalsIgnoreCase("RUB")) return "\u20bd";
        if (currency.equalsIgnoreCase("RON")) return "lei";
        if (currency.equalsIgnoreCase("SEK")) return "kr";
        if (currency.equalsIgnoreCase("SGD")) return "$";
        if (currency.equalsIgnoreCase("THB")) return "\u0e3f";
        if (currency.equalsIgnoreCase("TRY")) return "\u20ba";
        if (currency.equalsIgnoreCase("UAH")) return "\u20b4";
        if (currency.equalsIgnoreCase("USD")) return "$";
        if (currency.equalsIgnoreCase("VND")) return "\u20ab";
        if (currency.equalsIgnoreCase("ZAR")) return "R";

        return "";
    }

    /**
     * isNumeric accepts any text Double.parseDouble reads, but Integer.parseInt does not. So "1.5"
     * or "3e2" passes the check, throws in parseInt and yields 0, the same as null or non-numeric
     * input.
     */
    public static int parseIntSafe(String numberString) {
        int i =0;
        try{
            if(FormatUtils.isNumeric(numberString))
                i = Integer.parseInt(numberString);
        }catch (Exception e){}
            return i;
    }

    public static boolean isNullOrEmpty(String s){
        return (s == null || s.isEmpty());
    }

    /**
     * Prefers the network country from TelephonyManager and falls back to the default locale's
     * country when that is null or empty. A non-empty result is lower-cased; otherwise "" or null
     * is returned as found.
     */
    public static String getCountryCode(Context context){
        String countryCode = "";

        if(context!=null){
            try{
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if(tm!=null)
                    countryCode = tm.getNetworkCountryIso();
            }catch(Exception e){}
        }

        if(isNullOrEmpty(countryCode)){
            try{
                if(Locale.getDefault()!=null)
                    countryCode = Locale.getDefault().getCountry();
            }catch (Exception e){}
        }

        return isNotEmpty(countryCode) ? countryCode.toLowerCase() : countryCode;
    }

    /**
     * Integer.MAX_VALUE means the string did not parse as an int, e.g. "1.5" or "abc". Callers can
     * use that as a sentinel that sorts after real values.
     */
    public static int parseIntOrMax(String string) {
        int i = Integer.MAX_VALUE;
        try{
            if(FormatUtils.isNumeric(string))
                i = Integer.parseInt(string);
        }catch (Exception e){}
        return i;
    }

    /**
     * A null activity counts as unavailable; any status other than SUCCESS, including ones the
     * user could resolve, gives false.
     */
    public static boolean isPlayServicesAvailable(Activity activity) {
        if(activity == null)
            return false;

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        return (result == ConnectionResult.SUCCESS);
    }

    /**
     * -999 is the sentinel for "not yet computed"; unsetOffset copies it at class load so the
     * check below compares against the same value.
     */
    private static int timezoneOffset = -999;
    private static int unsetOffset = timezoneOffset;

    /**
     * Computed once and cached. Whether daylight time applies is decided at the first call only,
     * so a later DST change is not reflected. Example: a raw offset of 3,600,000 ms plus 3,600,000
     * ms of DST gives 7200 seconds.
     */
    public static int getTimezoneOffsetSeconds() {
        if (timezoneOffset == unsetOffset) {
            TimeZone tz = TimeZone.getDefault();
            if (tz.inDaylightTime(new Date()))
                timezoneOffset = ((tz.getRawOffset()+tz.getDSTSavings())/1000);
            else
                timezoneOffset = (tz.getRawOffset()/1000);
        }

        return timezoneOffset;
    }

    /**
     * A non-numeric string parses as 0, so the result is 0. Otherwise the sign is flipped through
     * multiplyScaled, which first rounds the value to ten decimals.
     */
    public static double parseNegative(String quantity) {
        double parsedQuantity = parseDoubleSafe(quantity);
        parsedQuantity = multiplyScaled(parsedQuantity, -1);
        return parsedQuantity;
    }

    /**
     * Non-numeric or null input parses as 0 and therefore gives false.
     */
    public static boolean isPositiveNumber(String quantity) {
        double parsedQuantity = parseDoubleSafe(quantity);
        if(parsedQuantity > 0){
            return true;
        }
        return false;
    }

    /**
     * Same as abbreviateNumberUnits with two decimals, so values from 100,000 up get a K, M or B
     * suffix.
     */
    public static String formatTwoDecimalsRaw(double amount) {
        return abbreviateNumberUnits(amount,2);
    }

    /**
     * Takes the first three characters of initials, upper-cased, and adds five random digits, e.g.
     * "abcd" gives "ABC" plus something like "40719". Strings shorter than three characters make
     * substring throw.
     */
    public static String generateCode(String initials) {

        return initials.substring(0, 3).toUpperCase() + randomDigits(5);

    }

    /**
     * Counts the futures modes among AccountSections.accountTypesCopy; duplicates count each time
     * they appear.
     */
    public static boolean hasMultipleFuturesTypes() {
        ArrayList<String> futuresTypes = new ArrayList<>();

        for (String availType:AccountSections.accountTypesCopy) {

            if(isFuturesType(availType)) {
                futuresTypes.add(availType);
            }

        }

        return futuresTypes.size()>1;

    }

    /**
     * Abbreviates non-negative values of at least 100,000 (K), 1,000,000 (M) or 1,000,000,000 (B).
     * minDecimals sets a fixed number of zero-padded decimals, rounded HALF_DOWN. Example: 250000
     * with two decimals gives "250.00K", while 5000 stays "5000.00". Negative values are never
     * abbreviated.
     */
    public static String abbreviateNumberUnits(double value, int minDecimals) {
        String suffix = "";

        try {
            int decimals = minDecimals;
            if (value >= 1000000000) {
                value = divideByInt(value,1000000000);
                suffix = "B";
            } else if (value >= 1000000) {
                value = divideByInt(value,1000000);
                suffix = "M";
            } else if (value >= 100000) {
                value = divideByInt(value,1000);
                suffix = "K";
            }

            // BigDecimal.valueOf works from the double's shortest decimal text, so 0.1 stays 0.1
            // rather than its binary expansion. NaN or infinity throws here and leads to "0".
            BigDecimal bd = BigDecimal.valueOf(value);
            BigDecimal subtotalBD = bd.setScale(10, RoundingMode.HALF_DOWN);
            DecimalFormat formatterText = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
            formatterText.setRoundingMode(RoundingMode.HALF_DOWN);

            String pattern = "0";
            if (decimals > 0) {
                pattern += '.';
                for (int r = 0; r < decimals; r++) {
                    pattern += "0";
                }
            }
            formatterText.applyPattern(pattern);
            return formatterText.format(subtotalBD) + suffix;
        } catch (Exception ex) {
            return "0";
        }
    }

    /**
     * Builds the symbol's first three characters, upper-cased, followed by one digit for each of
     * the first five code characters. divNumber is the sum of the alphabet positions of code
     * characters six and seven. Example: symbol "btcusd" with code "1234567" gives divNumber
     * 6+7=13 and digits (1+13)%10=4 through (5+13)%10=8, so "BTC45678". Shorter inputs give "".
     */
    public static String computeCheckCode(String symbol, String code) {
        String returnCode = "";

        // validate code length
        String divider = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        if (symbol.length() >= 4 && code.length() >= 7) {
            returnCode = symbol.substring(0, 3).toUpperCase();
            int divNumber = divider.indexOf(code.substring(5, 6)) + divider.indexOf(code.substring(6, 7));
            String codeSegment = code.substring(0, 5);
            for (int c = 0; c < codeSegment.length(); c++) {
                int digitNumber = divider.indexOf(codeSegment.charAt(c));
                int r = (digitNumber + divNumber) % 10;
                returnCode += r;
            }
        }

        return returnCode;
    }

    public static boolean isNotEmpty(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Abbreviates with K/M/B from 1000 upward, then removes trailing zeros from the result.
     */
    public static String abbreviateNumberDefault(double value, int minDecimals) {
        return abbreviateNumberFull(value,minDecimals,true);
    }

    /**
     * Returns the five digits that computeCheckCode puts after the three-letter prefix, e.g.
     * "45678" for the example there. Results shorter than eight characters, including "" for short
     * inputs, give "".
     */
    public static String computeCheckSuffix(String symbol, String code) {
        String cc = computeCheckCode(symbol, code);
        if (cc != null && cc.length() < 8) {
            return "";
        }

        return cc.substring(3, 8).toUpperCase();
    }

    /**
     * Follows Double.parseDouble, so "NaN", "Infinity", exponent forms such as "1e3", and text
     * with surrounding whitespace all count as numeric.
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }

        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Abbreviates from 1000 upward with a fixed two decimals. When cleanEmptyDecimals is set, the
     * text is parsed back and reformatted through plainFormat to drop trailing zeros. Example:
     * 2000 gives "2.00", then 2, then "2K"; 1234 gives "1.23K". parseDoubleSafe reads only Java
     * number syntax, and a formatted string it cannot read becomes 0 before reformatting.
     */
    public static String abbreviateNumberFull(double num, int minDecimals, boolean cleanEmptyDecimals) {
        String suffix = "";
        try {
            int decimals = minDecimals;
            if (num >= 1000000000) {
                num = divideByInt(num,1000000000);
                suffix = "B";
                decimals = 2;
            } else if (num >= 1000000) {
                num = divideByInt(num,1000000);
                suffix = "M";
                decimals = 2;
            } else if (num >= 1000) {
                num = divideByInt(num,1000);
                suffix = "K";
                decimals = 2;
            }

            BigDecimal bd = BigDecimal.valueOf(num);
            BigDecimal subtotalBD = bd.setScale(10, RoundingMode.HALF_DOWN);
            DecimalFormat formatterText = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
            formatterText.setRoundingMode(RoundingMode.HALF_DOWN);

            String pattern = "0";
            if (decimals > 0) {
                pattern += '.';
                for (int r = 0; r < decimals; r++) {
                    pattern += "0";
                }
            }
            formatterText.applyPattern(pattern);
            String formattedValue = formatterText.format(subtotalBD);

            if (cleanEmptyDecimals) {
                formattedValue = FormatUtils.formatPlainValue(FormatUtils.parseDoubleSafe(formattedValue));
            }

            return (formattedValue) + suffix;

        } catch (Exception ex) {
            return "0";
        }
    }

    /**
     * Returns the first seven characters when there are at least seven; shorter, empty or null
     * input gives "".
     */
    public static String truncateToSeven(String orderSub) {

        if(isNotEmpty(orderSub) && orderSub.length()>=7){
            return orderSub.substring(0,Math.min(7, orderSub.length()));
        }else
            return  "";
    }

    /**
     * The list lookup is case-sensitive, unlike most code comparisons in this class, so the code
     * must match the spelling in AppConstants.fiatCurrencies.
     */
    public static boolean isFiatCurrency(String currency) {
        if (isNotEmpty(currency)) {
            List<String> fiatCurrencies = Arrays.asList(AppConstants.fiatCurrencies);
            if (fiatCurrencies.contains(currency))
                return true;
        }
        return false;
    }

    /**
     * Same as getCachedDecimalFormat with grouping off, so the instance is shared with every other
     * caller asking for the same number of places.
     */
    public static final DecimalFormat getDecimalFormat(int places) {
        return getCachedDecimalFormat(places,false);
    }

    /**
     * Only integer text parses; "1.0" or "1e3" pass isNumeric but throw in parseLong and give 0.
     */
    public static long parseLongSafe(String longString) {
        long number = 0;
        try{
            if(FormatUtils.isNumeric(longString))
                number = Long.parseLong(longString);
        }catch (Exception e){}
        return number;
    }

    /**
     * The three futures trading modes, compared ignoring case; null gives false.
     */
    public static boolean isFuturesType(String availType) {
        if(availType != null && (availType.equalsIgnoreCase("FUTURES") || availType.equalsIgnoreCase("FUT_USDC") || availType.equalsIgnoreCase("FUT_COIN_M"))){
            return true;
        }
        return false;
    }

    /**
     * One cached formatter per number of decimals, kept separately for grouped and ungrouped
     * patterns. Each instance keeps the locale in effect when it was first built.
     */
    private static HashMap<Integer,DecimalFormat> cachedFormats = new HashMap<>();
    private static HashMap<Integer,DecimalFormat> cachedGroupedFormats = new HashMap<>();

    /**
     * Returns a shared instance, so changing its pattern or rounding affects every later caller.
     * Decimals are truncated (DOWN). The grouped pattern has no required integer digit, so with
     * two places 1234.5 prints as "1,234.50" and 0.5 as ".50", while the ungrouped "0.00" prints
     * "0.50" (separators depend on the locale).
     */
    public static final DecimalFormat getCachedDecimalFormat(int places, boolean grouped) {
        if(grouped){
            if(cachedGroupedFormats.containsKey(places))
                return cachedGroupedFormats.get(places);
        }else {
            if(cachedFormats.containsKey(places))
                return cachedFormats.get(places);
        }

        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
        formatter.setRoundingMode(RoundingMode.DOWN);
        String pattern = "0";
        if(grouped)
            pattern = "#,###,###,###";
        if (places > 0) {
            pattern += '.';
            for (int r = 0; r < places; r++) {
                pattern += "0";
            }
        }
        formatter.applyPattern(pattern);

        if(grouped){
            cachedGroupedFormats.put(places,formatter);
        }else {
            cachedFormats.put(places,formatter);
        }

        return formatter;
    }

    public static String joinWithUnderscore(String symbol, String quoteCurrency) {
        return symbol + "_" + quoteCurrency;
    }

    /**
     * eii and its trading mode must be non-null. Coin-margined means the FUT_COIN_M mode or either
     * inverse flag.
     */
    public static boolean isCoinMarginedItem(ExchangeInfoItem eii) {
        return eii.getTradingMode().equalsIgnoreCase("FUT_COIN_M") || eii.isInversePerpetual() || eii.isInverseFutures();
    }

    /**
     * The decimal count follows the size of smallestCurrencyIncrement: at least 10000 gives 8, at
     * least 1000 gives 6, at least 1 gives 5, at least 0.1 gives 4, at least 0.01 gives 3,
     * anything smaller gives 2. pad chooses fixed zeros over optional digits.
     * futureStepMaxDecimals -1 means no cap, 0 drops the decimals, and a positive value shortens
     * longer decimal parts.
     */
    public static String formatPriceAdaptive(double price, double smallestCurrencyIncrement, boolean pad, int futureStepMaxDecimals) {
        try{
            BigDecimal priceBD = BigDecimal.valueOf(price);
            // FLOOR at ten places, then DOWN in the formatter, so the shown price never exceeds
            // the input.
            priceBD = priceBD.setScale(10, RoundingMode.FLOOR);

            DecimalFormat df_no_dec = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
            df_no_dec.setRoundingMode(RoundingMode.DOWN);
            String pattern = "0";
           if(Math.abs(smallestCurrencyIncrement)>=10000){
               pattern = pad ? "0.00000000" : "0.########";
           }else if(Math.abs(smallestCurrencyIncrement)>=1000){
                pattern = pad ? "0.000000" : "0.######";
            } else if (Math.abs(smallestCurrencyIncrement) >= 1) {
                pattern = pad ? "0.00000" : "0.#####";
            } else if (Math.abs(smallestCurrencyIncrement) >= 0.1) {
                pattern = pad ? "0.0000" : "0.####";
            } else if (Math.abs(smallestCurrencyIncrement) >= 0.01) {
                pattern = pad ? "0.000" : "0.###";
            } else {
                pattern = pad ? "0.00" : "0.##";
            }

            // Every pattern chosen above contains one '.', so the split yields two parts. Example:
            // increment 5, pad false, cap 3 turns "0.#####" into "0.###", and 1234.56789 prints
            // "1234.567".
            if(futureStepMaxDecimals>-1){
                String[] splitParts = pattern.split("\\.");
                if(splitParts.length == 2){
                    String decPart1 = splitParts[0];
                    String decPart2 = splitParts[1];

                    if(futureStepMaxDecimals==0){
                        pattern = decPart1;
                    }else if(futureStepMaxDecimals>0){
                        if(decPart2.length()>futureStepMaxDecimals){
                            String finalDec = "";
                            for(int o=0;o<futureStepMaxDecimals;o++) {
                                finalDec = pad ? finalDec+"0" : finalDec+"#";
                            }
                            pattern = decPart1+"."+finalDec;
                        }
                    }
                }
            }

            df_no_dec.applyPattern(pattern);
            return df_no_dec.format(priceBD);
        }catch (Exception ex) {return "0";}
    }

    /**
     * Infers the unit from the digit count: 19 digits are treated as nanoseconds, 16 as
     * microseconds, 13 as milliseconds and 10 as seconds. Any other length, including a leading
     * minus sign that changes the count, gives 0. Division goes through divideLongsScaled, which
     * drops the fraction, so a 16-digit value 1234567890123456 becomes 1234567890123.
     */
    public static long normalizeTimestampMillis(long timestamp) {
        long normalizedTs = 0;
        try{
            String stringValue = String.valueOf(timestamp);
            if(stringValue.length()==19){
                normalizedTs = divideLongsScaled(timestamp,1000000);
            }else if(stringValue.length()==16){
                normalizedTs = divideLongsScaled(timestamp,1000);
            }else if(stringValue.length()==13){
                normalizedTs = timestamp;
            }else if(stringValue.length()==10){
                normalizedTs = multiplyLongs(timestamp,1000);
            }
        }catch (Exception exc){}
        return normalizedTs;
    }

    /**
     * tradingMode must be non-null; the check ignores case.
     */
    public static boolean isCoinMarginedFutures(String tradingMode) {
        if(tradingMode.equalsIgnoreCase("FUT_COIN_M"))
            return true;
        return false;
    }

    /**
     * zeros=true forces exactly minDecimals digits, false allows up to that many. Truncation is
     * toward zero. Example: 1.239 with 2 and true gives "1.23"; 1.2 with 2 and false gives "1.2".
     * minDecimals of 0 or less gives an integer.
     */
    public static String formatDecimalPadded(double value, int minDecimals, final boolean zeros) {
        try {

            final BigDecimal subtotalBD = BigDecimal.valueOf(value).setScale(10, RoundingMode.HALF_DOWN);
            final DecimalFormat formatterText = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
            formatterText.setRoundingMode(RoundingMode.DOWN);
            String pattern = "0";
            if (minDecimals > 0) {
                pattern += '.';
                for (int r = 0; r < minDecimals; r++) {
                    if(zeros){
                        pattern += "0";
                    }else {
                        pattern += "#";
                    }
                }
            }

            formatterText.applyPattern(pattern);

            return formatterText.format(subtotalBD);
        } catch (final Exception ex) {
            return "0";
        }
    }

    public static String currentTimeMillisString() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static boolean isUsd(String ccy) {
        return ccy != null && ccy.equalsIgnoreCase("USD");
    }

    /**
     * Fiat codes always get two zero-padded decimals. Other symbols get four decimals when the
     * increment is at least 10000 and two otherwise, with the same pad and cap handling as
     * formatPriceAdaptive.
     */
    public static String formatPriceForSymbol(String fromCurrency, double value, double smallestCurrencyIncrement, boolean pad, int futureStepMaxDecimals) {
        try{
            if (FormatUtils.isFiatCurrency(fromCurrency)) {
                return formatPaddedTwoDecimals(value);
            }else{
                BigDecimal priceBD = BigDecimal.valueOf(value);
                priceBD = priceBD.setScale(10, RoundingMode.FLOOR);

                DecimalFormat df_no_dec = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                df_no_dec.setRoundingMode(RoundingMode.DOWN);
                String pattern = "0";
                if(Math.abs(smallestCurrencyIncrement)>=10000){
                    pattern = pad ? "0.0000" : "0.####";
                }else if(Math.abs(smallestCurrencyIncrement)>=1000){
                    pattern = pad ? "0.00" : "0.##";
                }else{
                    pattern = pad ? "0.00" : "0.##";
                }

                if(futureStepMaxDecimals>-1){
                    String[] splitParts = pattern.split("\\.");
                    if(splitParts.length == 2){
                        String decPart1 = splitParts[0];
                        String decPart2 = splitParts[1];

                        if(futureStepMaxDecimals==0){
                            pattern = decPart1;
                        }else if(futureStepMaxDecimals>0){
                            if(decPart2.length()>futureStepMaxDecimals){
                                String finalDec = "";
                                for(int o=0;o<futureStepMaxDecimals;o++) {
                                    finalDec = pad ? finalDec+"0" : finalDec+"#";
                                }
                                pattern = decPart1+"."+finalDec;
                            }
                        }
                    }
                }

                df_no_dec.applyPattern(pattern);
                return df_no_dec.format(priceBD);
            }


        }catch (Exception ex) {return "0";}
    }

    /**
     * Parses the text, converts it to milliseconds by digit count and prints it without grouping.
     * Non-numeric text or an unrecognised length ends as "0"; a 10-digit value gains three zeros.
     */
    public static String formatTimestampString(String ts) {
        long longTs = FormatUtils.parseLongSafe(ts);
        longTs = FormatUtils.normalizeTimestampMillis(longTs);
        return FormatUtils.formatLongPlainValue(longTs);
    }

    /**
     * The whole input must match the Android email pattern; null or empty is false.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Magnitude-based decimals, zero-padded, no grouping and no cap.
     */
    public static String formatDefaultDecimal(double value) {
        return formatDecimal(value,true,false,-1);
    }

    /**
     * Each factor is rounded HALF_DOWN to ten decimals before the exact product is turned back
     * into a double. Example: 0.1 times 3 gives 0.3 rather than the plain double product
     * 0.30000000000000004. Factors smaller than 5e-11 become 0, and NaN or infinity throws.
     */
    public static double multiplyScaled(double value1, double value2) {
        BigDecimal value1BD = new BigDecimal(value1).setScale(10, RoundingMode.HALF_DOWN);
        BigDecimal value2BD = new BigDecimal(value2).setScale(10, RoundingMode.HALF_DOWN);
        double finalVal = value1BD.multiply(value2BD).doubleValue();
        return finalVal;
    }

    /**
     * Empty or null gives false, but any other non-numeric text parses as 0 and gives true, e.g.
     * "abc".
     */
    public static boolean isZeroValue(String orderPrice) {
        if(isNotEmpty(orderPrice)){
            return FormatUtils.parseDoubleSafe(orderPrice) == 0;
        }
        return false;
    }

    /**
     * Works the same way as formatDecimalPadded: fixed or optional decimals up to minDecimals,
     * truncated toward zero.
     */
    public static String formatPaddedDecimal(double value, int minDecimals, final boolean zeros) {
        try {

            final BigDecimal subtotalBD = BigDecimal.valueOf(value).setScale(10, RoundingMode.HALF_DOWN);
            final DecimalFormat formatterText = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
            formatterText.setRoundingMode(RoundingMode.DOWN);
            String pattern = "0";
            if (minDecimals > 0) {
                pattern += '.';
                for (int r = 0; r < minDecimals; r++) {
                    if(zeros){
                        pattern += "0";
                    }else {
                        pattern += "#";
                    }
                }
            }

            formatterText.applyPattern(pattern);

            return formatterText.format(subtotalBD);
        } catch (final Exception ex) {
            return "0";
        }
    }

    /**
     * Same ten-decimal rounding as multiplyScaled, applied to all three factors.
     */
    public static double multiplyThree(double value1, double value2, double value3) {
        BigDecimal value1BD = new BigDecimal(value1).setScale(10, RoundingMode.HALF_DOWN);
        BigDecimal value2BD = new BigDecimal(value2).setScale(10, RoundingMode.HALF_DOWN);
        BigDecimal value3BD = new BigDecimal(value3).setScale(10, RoundingMode.HALF_DOWN);
        double finalVal = value1BD.multiply(value2BD).multiply(value3BD).doubleValue();
        return finalVal;
    }


    /**
     * Sizes the buffer from available() and reads it in one call, then decodes the bytes as UTF-8.
     * A null context gives "", while an IOException, such as a missing asset, gives null.
     */
    public static String readAssetFile(Context context, String fileName){
        String iconsJson = "";

        if(context != null){
            try {
                InputStream is = context.getAssets().open(fileName);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                iconsJson = new String(buffer, "UTF-8");
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }            
        }
        
        
        return iconsJson;
    }

    /**
     * plus is passed on as the padding flag of formatDecimal, not as a sign.
     */
    public static String formatDecimalWithSign(double value, boolean plus) {
        return formatDecimal(value,plus,false,-1);
    }

    /**
     * Same ten-decimal rounding as multiplyScaled, applied to all four factors.
     */
    public static double multiplyFour(double value1, double value2, double value3, double value4) {
        BigDecimal value1BD = new BigDecimal(value1).setScale(10, RoundingMode.HALF_DOWN);
        BigDecimal value2BD = new BigDecimal(value2).setScale(10, RoundingMode.HALF_DOWN);
        BigDecimal value3BD = new BigDecimal(value3).setScale(10, RoundingMode.HALF_DOWN);
        BigDecimal value4BD = new BigDecimal(value4).setScale(10, RoundingMode.HALF_DOWN);
        double finalVal = value1BD.multiply(value2BD).multiply(value3BD).multiply(value4BD).doubleValue();
        return finalVal;
    }

    /**
     * Produces 32 lower-case hex characters, two per digest byte; the while loop adds the leading
     * zero that toHexString omits for bytes below 16. The message is encoded with the platform
     * default charset. A missing MD5 provider gives "" and a null message throws.
     */
    public static final String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aByte : digest) {
                String hex = Integer.toHexString(0xFF & aByte);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     *
     * @param value value to format
     * @param plus pad decimals with zeros instead of optional digits
     * @param grouped show grouping separator
     */
    public static String formatDecimalFlags(double value, boolean plus, boolean grouped) {
        // -1 means no cap on decimals.
        return formatDecimal(value,plus,grouped,-1);
    }

    /**
     * Both factors are whole numbers, so the ten-decimal scale adds only zeros; longValue drops
     * the fraction of the exact product.
     */
    public static long multiplyLongs(long value1, long value2) {
        BigDecimal value1BD = new BigDecimal(value1).setScale(10, RoundingMode.HALF_DOWN);
        BigDecimal value2BD = new BigDecimal(value2).setScale(10, RoundingMode.HALF_DOWN);
        long finalVal = value1BD.multiply(value2BD).longValue();
        return finalVal;
    }

    /**
     * secret is used as the IV, so it has to encode to 16 bytes for AES/CBC, or decryptAes returns
     * null. decryptAes gives back the plaintext reversed. For results longer than ten characters,
     * the last ten move to the front and the two characters just before them are dropped. Example:
     * with 15 characters, the result is chars 5–14 followed by chars 0–2.
     */
    public static String decryptLongPayload(String stringToDecrypt, String secret) {
        if(stringToDecrypt!=null){
            String i ="YOUR_AES_KEY";
            String v= stringToDecrypt.trim();
            String decryptedData = decryptAes(i,secret,v);
            if(decryptedData!=null){
                if (decryptedData.length() > 10) {
                    decryptedData = decryptedData.substring(decryptedData.length() - 10) + decryptedData.substring(0, decryptedData.length() - 12);
                }
            }
            return decryptedData;
        }
        return stringToDecrypt;
    }

    /**
     *
     * @param value value to format
     * @param plus pad decimals with zeros instead of optional digits
     * @param grouped add grouping separation
     * @param maxDecimals limit maximum decimals
     */
    public static String formatDecimal(double value, boolean plus, boolean grouped, int maxDecimals) {
        return formatDecimalWithRounding(value,plus,grouped,maxDecimals,0);
    }

    /**
     * Compared ignoring case, so "limittpsl" matches too; null, empty or unknown hints fall back
     * to LIMIT.
     */
    public static AppConstants.OrderType parseOrderType(String hint) {
        AppConstants.OrderType orderType = AppConstants.OrderType.LIMIT;

        if (hint != null && !hint.isEmpty()) {
            if (hint.equalsIgnoreCase("LIMIT"))
                orderType = AppConstants.OrderType.LIMIT;
            else if (hint.equalsIgnoreCase("LimitTPSL"))
                orderType = AppConstants.OrderType.LIMIT_TPSL;
            else if (hint.equalsIgnoreCase("MARKET"))
                orderType = AppConstants.OrderType.MARKET;
            else if (hint.equalsIgnoreCase("STOP_LOSS"))
                orderType = AppConstants.OrderType.STOP_LOSS;
            else if (hint.equalsIgnoreCase("TAKE_PROFIT"))
                orderType = AppConstants.OrderType.TAKE_PROFIT;
            else if (hint.equalsIgnoreCase("SETTLE-POSITION"))
                orderType = AppConstants.OrderType.SETTLE_POSITION;
            else if (hint.equalsIgnoreCase("STOP_LOSS_LIMIT"))
                orderType = AppConstants.OrderType.STOP_LOSS_LIMIT;
            else if (hint.equalsIgnoreCase("TAKE_PROFIT_LIMIT"))
                orderType = AppConstants.OrderType.TAKE_PROFIT_LIMIT;
            else if (hint.equalsIgnoreCase("CondLimit"))
                orderType = AppConstants.OrderType.CONDITIONAL_LIMIT;
            else if (hint.equalsIgnoreCase("CondMarket"))
                orderType = AppConstants.OrderType.CONDITIONAL_MARKET;
            else if (hint.equalsIgnoreCase("TRAILING_STOP"))
                orderType = AppConstants.OrderType.TRAILING_STOP;
            else if (hint.equalsIgnoreCase("OCO"))
                orderType = AppConstants.OrderType.OCO;
        }

        return orderType;
    }

    /**
     * Same as decryptLongPayload with eight characters instead of ten. Example: a 12-character
     * result becomes chars 4–11 followed by chars 0–1, dropping chars 2 and 3.
     */
    public static String decryptShortPayload(String stringToDecrypt, String secret) {
        if(stringToDecrypt!=null){
            String i ="YOUR_AES_KEY";
            String v= stringToDecrypt.trim();
            String decryptedData = decryptAes(i,secret,v);
            if(decryptedData!=null){
                if (decryptedData.length() > 8) {
                    decryptedData = decryptedData.substring(decryptedData.length() - 8) + decryptedData.substring(0, decryptedData.length() - 10);
                }
            }
            return decryptedData;
        }
        return stringToDecrypt;
    }

    /**
     *
     * @param value value to format
     * @param plus pad decimals with zeros instead of optional digits
     * @param grouped show grouping separator
     * @param maxDecimals maximum decimals
     * @param minDecimals minimum decimals
     */
    public static String formatDecimalWithRounding(double value, boolean plus, boolean grouped, int maxDecimals,int minDecimals) {
        // Always truncates toward zero; formatHalfUp is the HALF_DOWN variant.
        return formatDecimalCore(value,plus,grouped,maxDecimals,minDecimals,RoundingMode.DOWN);
    }

    /**
     * Only a code that is exactly XBT or USDTM is rewritten. A code ending in USDM has that suffix
     * replaced, e.g. "BTCUSDM" becomes "BTCUSD". Null is returned as is.
     */
    public static String normalizeSymbolCurrency(String currency) {
        if(currency!=null){
            if(currency.equalsIgnoreCase("XBT"))
                currency = currency.replace("XBT","BTC");

            if(currency.equalsIgnoreCase("USDTM"))
                currency = currency.replace("USDTM","USDT");

            if(currency.endsWith("USDM")){
                currency = currency.replaceAll("USDM$","USD");
            }
        }

        return currency;
    }

    /**
     * Returns the reversed plaintext exactly as decryptAes produces it, without any reordering; a
     * decryption failure gives null.
     */
    public static String decryptPayload(String stringToDecrypt, String secret) {
        if(stringToDecrypt!=null){
            String i ="YOUR_AES_KEY";
            String v= stringToDecrypt.trim();
            String decryptedData = decryptAes(i,secret,v);
            return decryptedData;

        }
        return stringToDecrypt;
    }

    /**
     * Chooses decimals from |value|. From 10 up two decimals; from 1, three; from 0.1, four.
     * Between 0.01 and 0.1 grouped output shows four and ungrouped six. From 0.001, five or six;
     * from 0.0001, seven, or six to seven ungrouped. Below that, eight decimals, fixed when plus
     * is set and optional otherwise. maxDecimals and minDecimals then rewrite the decimal part of
     * the chosen pattern.
     */
    public static String formatDecimalCore(double value, boolean plus, boolean grouped, int maxDecimals, int minDecimals, RoundingMode roundingMode) {

        String finalString = "-";
        try {
            // valueOf and the ten-place scale use the same rounding mode as the formatter. NaN or
            // infinity throws here and the method returns "0".
            BigDecimal bd = BigDecimal.valueOf(value);
            BigDecimal subtotalBD = bd.setScale(10, roundingMode);
            DecimalFormat formatterText = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
            formatterText.setRoundingMode(roundingMode);

            String pattern = "";
            if (Math.abs(value) >= 10) {
                if (grouped) {
                    pattern = "#,###,##0.00";
                } else {
                    pattern = "0.00";
                }
            } else if (Math.abs(value) >= 1) {
                if (grouped) {
                    pattern = "#,###,##0.000";
                } else {
                    pattern = "0.000";
                }
            } else if (Math.abs(value) >= 0.1) {
                if (grouped) {
                    pattern = "#,###,##0.0000";
                } else {
                    pattern = "0.0000";
                }
            } else if (Math.abs(value) >= 0.01) {
                if (grouped) {
                    pattern = "#,###,##0.0000";
                } else {
                    pattern = "0.000000";
                }
            } else if (Math.abs(value) >= 0.001) {
                if (grouped) {
                    pattern = "#,###,##0.00000";
                } else {
                    pattern = "0.000000";
                }
            } else if (Math.abs(value) >= 0.0001) {
                if (grouped) {
                    pattern = "#,###,##0.0000000";
                } else {
                    pattern = "0.000000#";
                }
            } else if (plus) {
                if (grouped) {
                    pattern = "#,###,##0.00000000";
                } else {
                    pattern = "0.00000000";
                }
            } else {
                if (grouped) {
                    pattern = "#,###,##0.########";
                } else {
                    pattern = "0.########";
                }
            }

            // A cap rebuilds the decimal part to exactly maxDecimals places. The first minDecimals
            // are '0' and the rest are '0' or '#' depending on plus, so the cap can add places as
            // well as remove them. Example: 12.3456 with plus false, max 3, min 1 turns "0.00"
            // into "0.0##" and prints "12.345".
            if(maxDecimals>-1){
                String[] splitParts = pattern.split("\\.");
                if(splitParts.length == 2){
                    String decPart1 = splitParts[0];
                    String decPart2 = splitParts[1];

                    if(maxDecimals==0){
                        pattern = decPart1;
                    }else if(maxDecimals>0){
                        String finalDec = "";
                        for(int o=0;o<maxDecimals;o++){
                            if(minDecimals>0 && o<minDecimals){
                                finalDec+="0";
                            }else{
                                finalDec = plus ? finalDec+"0" : finalDec+"#";
                            }
                        }
                        pattern = decPart1+"."+finalDec;
                    }
                }
            }else{
                // Without a cap, minDecimals only turns the first places of the chosen pattern
                // into '0'. When the pattern has fewer places than that, it is widened to exactly
                // minDecimals zeros. Example: "0.########" with min 2 becomes "0.00######".
                if(minDecimals>0){
                    String[] splitParts = pattern.split("\\.");
                    if(splitParts.length == 2) {
                        String decPart1 = splitParts[0];
                        String decPart2 = splitParts[1];

                        if(decPart2.length()<minDecimals){
                            String finalDec = "";
                            for(int o=0;o<minDecimals;o++){
                                finalDec+="0";
                            }
                            pattern = decPart1+"."+finalDec;
                        }else{
                            String finalDec = "";
                            for(int o=0;o<decPart2.length();o++){
                                if(o<minDecimals){
                                    finalDec+="0";
                                }else {
                                    finalDec+=decPart2.charAt(o);
                                }
                            }
                            pattern = decPart1+"."+finalDec;
                        }
                    }
                }
            }

            formatterText.applyPattern(pattern);
            finalString = formatterText.format(subtotalBD);
        } catch (Exception ex) {
            return "0";
        }

        return finalString;
    }

    /**
     * Removes '_' and '-' first, so "XBT-USDTM" becomes "XBTUSDTM", then "BTCUSDTM", then
     * "BTCUSDT". A leading XBT becomes BTC; trailing USDTM and USDM become USDT and USD. Null is
     * returned as is.
     */
    public static String normalizeSymbol(String symbol) {
        if(symbol!= null){
            symbol = symbol.replace("_","").replace("-","");
            if(symbol.startsWith("XBT"))
                symbol = symbol.replaceFirst("XBT","BTC");

            if(symbol.endsWith("USDTM")){
                symbol = symbol.replaceAll("USDTM$","USDT");
            }
            if(symbol.endsWith("USDM")){
                symbol = symbol.replaceAll("USDM$","USD");
            }
        }
        return symbol;
    }

    /**
     * For secrets longer than ten characters, the part after char 10, then "18", then the first
     * ten characters are joined, reversed and encrypted, with responseData as the IV. Example:
     * "ABCDEFGHIJKL" becomes "KL18ABCDEFGHIJ" and then "JIHGFEDCBA81LK". Shorter or null secrets
     * are returned unchanged.
     */
    public static String encryptReversed(String localSecret, String responseData) {
        if(localSecret!=null && localSecret.length()>10){
            String toEncrypt = localSecret.substring(10)+"18"+localSecret.substring(0,10);
            toEncrypt = new StringBuilder(toEncrypt).reverse().toString();

            String signature = encryptAes("YOUR_AES_KEY",responseData,toEncrypt.trim());
            signature = signature.replaceAll("\n", "");
            return signature;
        }
        return localSecret;
    }

    /**
     * Zero-padded magnitude-based decimals with HALF_DOWN, so a tie goes down. Example: 0.12345
     * gets the four-decimal pattern and prints "0.1234".
     */
    public static String formatHalfUp(double fillQty) {
        return formatDecimalCore(fillQty,true,false, -1, 0, RoundingMode.HALF_DOWN);
    }

    /**
     * True when a notification sound is set. A null URI, for example when the user chose silence,
     * or an error gives false.
     */
    public static boolean hasDefaultRingtone(Context c){
        try{
            Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(c, RingtoneManager.TYPE_NOTIFICATION);
            if (defaultRingtoneUri == null) {
                return false;
            } else{
                return true;
            }
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Same construction as encryptReversed with an eight-character split and "46" as the
     * separator. Example: "ABCDEFGHIJ" becomes "IJ46ABCDEFGH" and then "HGFEDCBA64JI".
     */
    public static String encryptAltPayload(String localSecret, String responseData) {
        if(localSecret!=null && localSecret.length()>8){
            String toEncrypt = localSecret.substring(8)+"46"+localSecret.substring(0,8);
            toEncrypt = new StringBuilder(toEncrypt).reverse().toString();

            String signature = encryptAes("YOUR_AES_KEY",responseData,toEncrypt.trim());
            signature = signature.replaceAll("\n", "");
            return signature;
        }
        return localSecret;
    }

    /**
     * Pads with zeros to exactly precision decimals, truncated, e.g. 0.5 with 2 gives "0.50".
     */
    public static String formatDecimalWithPrecision(double value , int precision) {
        return formatDecimal(value,true,false, precision);
    }

    /**
     * Counts the characters after the dot only when there is exactly one non-empty fractional
     * part. "0.0025" gives 4, while "1.2.3" and "5." give 0 because split does not yield two
     * parts.
     */
    public static int countDecimals(String number) {
        int numberDecimals = 0;
        if(number != null && number.contains(".")){
            String[] splitParts = number.split("\\.");
            if(splitParts.length == 2){
                numberDecimals = splitParts[1].length();
            }
        }
        return numberDecimals;
    }

    /**
     * Encrypts the whole secret reversed, with responseData as the IV; localSecret must be
     * non-null for the StringBuilder.
     */
    public static String encryptReversedPayload(String localSecret, String responseData) {
        String toEncrypt = new StringBuilder(localSecret).reverse().toString();
        String signature = encryptAes("YOUR_AES_KEY",responseData,toEncrypt.trim());
        signature = signature.replaceAll("\n", "");
        return signature;
    }

    /**
     * Fades the view out over 150 ms, swaps the text when the fade ends, then fades back in. A
     * color of 0 keeps the current text color.
     */
    public static void animateTextChange(final TextView textView, final String text, final int color){

        if(textView!=null){
            textView.animate()
                    .alpha(0.0f).setDuration(150)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                        if(textView!=null){
                            textView.setText(text);
                            textView.animate().setDuration(150).alpha(1).start();

                            if(color!=0)
                                textView.setTextColor(color);
                        }

                        }
                    }).start();
        }
    }

    /**
     * Optional decimals up to maxDecimals, with no sign handling despite the method name.
     */
    public static String formatNoSign(double amount, int maxDecimals) {
        return formatDecimal(amount,false,false,maxDecimals);
    }

    /**
     * Rounds the exact binary value HALF_DOWN to one decimal. 0.25 is exact in binary, so the tie
     * goes down and it prints "0.2". NaN throws.
     */
    public static String formatOneDecimal(double value) {
        DecimalFormat formatterText = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
        formatterText.setRoundingMode(RoundingMode.HALF_DOWN);
        formatterText.applyPattern("0.0");
        BigDecimal bd = new BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN);
        return formatterText.format(bd);
    }

    /**
     * The length decides the unit: 13 characters are milliseconds and 10 are seconds; any other
     * length gives the current time. Non-numeric text of those lengths parses to 0 (the epoch),
     * and null input gives null through the catch.
     */
    public static Date parseDate(String publishedAt) {
        try {
            // Check if timestamp is in milliseconds (13 digits) or seconds (exactly 10 digits)
            if(publishedAt.length()==13)
                return new Date(FormatUtils.parseLongSafe(publishedAt));
            else if(publishedAt.length()==10)
                return new Date(FormatUtils.parseLongSafe(publishedAt)*1000);
            else
                return new Date();
        }catch (Exception ex){
            return null;
        }
    }

    /**
     * NaN and infinity become zero with scale ten instead of making the constructor throw.
     */
    public static BigDecimal toPlainBigDecimal(double value) {
        if(Double.isNaN(value) || Double.isInfinite(value))
            return new BigDecimal(0).setScale(10, RoundingMode.HALF_DOWN);
        return new BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN);
    }

    /**
     * Optional magnitude-based decimals, with at least minDecimals fixed places, truncated.
     */
    public static String formatWithMinDecimals(double price, int minDecimals) {
        return formatDecimalWithRounding(price,false,false,-1,minDecimals);
    }

    /**
     * Two HALF_DOWN decimals followed by '%', with no plus sign.
     */
    public static String formatPercent(double number) {
        return formatPercentage(number, true);
    }

    // convert pixels to dp
    public static int pxToDp(int px) {
        // Uses the system density and truncates, e.g. 100 px at density 2.75 gives 36.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    /**
     * fontSizeInDp is given to Paint.setTextSize unchanged. The pixel height of the text bounds is
     * then converted with pxToDp. text must be non-null.
     */
    public static int measureTextHeightDp(String text, Typeface font, float fontSizeInDp) {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTypeface(font);
        paint.setTextSize(fontSizeInDp);
        paint.getTextBounds(text, 0, text.length(), bounds);
        int height = bounds.height();
        return pxToDp(height);
    }

    /**
     * Uses the shared cached formatter, so decimals are truncated. Example: 2.999 with two
     * decimals gives "2.99".
     */
    public static String formatWithDecimalsFormat(double value, int decimals) {
        try {
            BigDecimal bd = BigDecimal.valueOf(value);
            bd = bd.setScale(10, RoundingMode.HALF_DOWN);

            final DecimalFormat formatterText = (DecimalFormat) getDecimalFormat(decimals);

            return formatterText.format(bd);
        } catch (Exception ex) {
            return "0";
        }
    }

    /**
     * Always appends '%'; decimals chooses two HALF_DOWN decimals or none.
     */
    public static String formatPercentage(double percentageValue, boolean decimals) {
        return formatPercentValue(percentageValue, decimals, true);
    }

    /**
     * Converts to dp and truncates down to the nearest 0.5. Example: 100 px at density 2.75 is
     * 36.36, then 363, then 360, so 36.0; 101 px at density 2 gives 50.5.
     */
    public static double pxToDpRounded(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        double value = px / displayMetrics.density;
        int valueInt = (int)(value*10);
        valueInt = ((valueInt/5)*5);
        value = (double)valueInt/10.0d;
        return value;
    }

    /**
     * Returns pixel width, unlike measureTextHeightDp, which converts to dp.
     */
    public static int measureTextWidth(String text, Typeface font, float fontSizeInDp) {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTypeface(font);
        paint.setTextSize(fontSizeInDp);
        paint.getTextBounds(text, 0, text.length(), bounds);
        int width = bounds.width();
        return width;
    }

    /**
     * Exactly minDecimals zero-padded decimals, rounded HALF_DOWN rather than truncated.
     */
    public static String formatZeroPadded(double price, int minDecimals) {
        try {
            final BigDecimal subtotalBD =BigDecimal.valueOf(price).setScale(10, RoundingMode.HALF_DOWN);
            final DecimalFormat formatterText = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
            formatterText.setRoundingMode(RoundingMode.HALF_DOWN);

            String pattern = "0";
            if (minDecimals > 0) {
                pattern += '.';
                for (int r = 0; r < minDecimals; r++) {
                    pattern += "0";
                }
            }
            formatterText.applyPattern(pattern);
            return formatterText.format(subtotalBD);
        } catch (Exception ex) {
            return "0";
        }
    }

    /**
     * Rounds the exact binary value HALF_DOWN to two decimals or none; plusAndPercent adds only
     * the '%' sign.
     */
    public static String formatPercentValue(double percentageValue, boolean showTwoDecimals, boolean plusAndPercent) {
        final DecimalFormat formatterText = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
        formatterText.setRoundingMode(RoundingMode.HALF_DOWN);
        final String pattern = showTwoDecimals ? "0.00" : "0";
        formatterText.applyPattern(pattern);
        final BigDecimal subtotalBD = new BigDecimal(percentageValue).setScale(10, RoundingMode.HALF_DOWN);
        String finalValue = formatterText.format(subtotalBD);
        if (plusAndPercent) {
            finalValue += "%";
        }
        return finalValue;
    }

    /**
     * Draws count characters from upper-case letters and digits with Math.random.
     */
    public static String randomAlphanumeric(int count) {
        StringBuilder builder = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        while (count-- != 0) {
            int character = (int)(Math.random()*chars.length());
            builder.append(chars.charAt(character));
        }
        return builder.toString();
    }

    /**
     * Two nulls compare as not equal.
     */
    public static boolean equalsIgnoreCaseSafe(String strOne, String strTwo) {
        if (strOne == null || strTwo == null)
            return false;
        return strOne.equalsIgnoreCase(strTwo);
    }

    /**
     * Rounds HALF_UP at BigDecimal level before formatting, e.g. 2.345 with 2 gives "2.35". A
     * negative minDecimals is treated as 0 for the scale and also gives an integer pattern.
     */
    public static String formatHalfUpDecimals(double value, int minDecimals) {
        try {
            int i = Math.max(0, minDecimals);
            final BigDecimal subtotalBD =BigDecimal.valueOf(value).setScale(i, RoundingMode.HALF_UP);
            final DecimalFormat formatterText = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
            formatterText.setRoundingMode(RoundingMode.HALF_UP);

            String pattern = "0";
            if (minDecimals > 0) {
                pattern += '.';
                for (int r = 0; r < minDecimals; r++) {
                    pattern += "0";
                }
            }
            formatterText.applyPattern(pattern);
            return formatterText.format(subtotalBD);
        } catch (Exception ex) {
            return "0";
        }
    }

    /**
     * Always two decimals, with '+' for zero and positive values and no '%'.
     */
    public static String formatSignedPercent(double percentageValue) {
        return formatSignedValue(percentageValue, true);
    }

    /**
     * Zero-padded to five digits, from "00000" to "99999".
     */
    public static String randomFiveDigits() {

        return String.format("%05d", new Random().nextInt(100000));
    }

    /**
     * Non-numeric input gives "0"; see formatNumberStringCore for the range rule.
     */
    public static String formatNumberString(String numberString, int maximumDecimals) {
        return formatNumberStringCore(numberString,maximumDecimals,"0",false,false,false);
    }

    /**
     * Replaces the requested decimals by size: from 10000, none; from 1000, two; from 100, three.
     * Values of 1000 and more are abbreviated anyway with two decimals and trailing zeros removed,
     * e.g. 1500 gives "1.5K". Negative values keep the requested count.
     */
    public static String formatAdaptiveDecimals(double value, int numberOfDecimals) {

        if (value >= 10000) {
            numberOfDecimals = 0;
        } else if (value >= 1000) {
            numberOfDecimals = 2;
        } else if (value >= 100) {
            numberOfDecimals = 3;
        }

        try {
            return abbreviateNumberDefault(value, numberOfDecimals);
        } catch(Exception ex){
            return "0";
        }

    }

    /**
     * showTwoDecimals controls only the '+' prefix for non-negative values; the number always gets
     * two HALF_DOWN decimals. Example: 3.456 gives "+3.46".
     */
    public static String formatSignedValue(double percentageValue, boolean showTwoDecimals) {
        return (percentageValue >= 0 && showTwoDecimals ? "+" : "") + FormatUtils.formatPercentValue(percentageValue, true, false);
    }

    /**
     * Draws count digits with Math.random; the result may start with zero.
     */
    public static String randomDigits(int count) {
        StringBuilder builder = new StringBuilder();
        String chars = "0123456789";
        while (count-- != 0) {
            int character = (int)(Math.random()*chars.length());
            builder.append(chars.charAt(character));
        }
        return builder.toString();
    }

    public static String formatNumberStringWithFallback(String numberString, int maximumDecimals, String numberFormattingIfNotANumber) {
        return formatNumberStringCore(numberString,maximumDecimals,numberFormattingIfNotANumber,false,false,false);
    }

    /**
     * Picks decimals as formatAdaptiveDecimals does and abbreviates. The longest run of leading
     * zeros is then replaced by "0...", with the longest prefix checked first so no zeros are left
     * over. Example: the string "0.00005" matches "0.0000" and becomes "0...5".
     */
    public static String formatSmallValueZeros(double price, int numberOfDecimals) {
        try {
            if (price >= 10000) {
                numberOfDecimals = 0;
            } else if (price >= 1000) {
                numberOfDecimals = 2;
            } else if (price >= 100) {
                numberOfDecimals = 3;
            }


            final String tempPrice = abbreviateNumberDefault(price, numberOfDecimals);
            String priceFormatted = tempPrice;

            if (priceFormatted.startsWith("0.000000000")) {
                priceFormatted = priceFormatted.replace("0.000000000", "0...");
            } else if (priceFormatted.startsWith("0.00000000")) {
                priceFormatted = priceFormatted.replace("0.00000000", "0...");
            } else if (priceFormatted.startsWith("0.0000000")) {
                priceFormatted = priceFormatted.replace("0.0000000", "0...");
            } else if (priceFormatted.startsWith("0.000000")) {
                priceFormatted = priceFormatted.replace("0.000000", "0...");
            } else if (priceFormatted.startsWith("0.00000")) {
                priceFormatted = priceFormatted.replace("0.00000", "0...");
            } else if (priceFormatted.startsWith("0.0000")) {
                priceFormatted = priceFormatted.replace("0.0000", "0...");
            } else if (priceFormatted.startsWith("0.000")) {
                priceFormatted = priceFormatted.replace("0.000", "0...");
            }

            return priceFormatted;
        } catch (Exception ex) {
            return "0";
        }
    }

    /**
     * Same digit-count rule as normalizeTimestampMillis with a target unit of seconds. 19, 16 and
     * 13 digits are divided by 1e9, 1e6 and 1000, and the fraction is dropped; 10 digits pass
     * through, and other lengths give 0.
     */
    public static long normalizeTimestampSeconds(long timestamp) {
        long normalizedTs = 0;
        try{
            String stringValue = String.valueOf(timestamp);

            if(stringValue.length()==19){
                normalizedTs = divideLongsScaled(timestamp,1000000000);
            }else if(stringValue.length()==16){
                normalizedTs = divideLongsScaled(timestamp,1000000);
            }else if(stringValue.length()==13){
                normalizedTs = divideLongsScaled(timestamp,1000);
            }else if(stringValue.length()==10){
                normalizedTs = timestamp;
            }
        }catch (Exception exc){}
        return normalizedTs;
    }

    /**
     * Drops the last character; empty or null input throws.
     */
    public static String stripLastChar(String input) {
        return trimTrailing(input, 1);
    }

    /**
     * Non-numeric input returns the fallback. The raw string is kept only when forced or in range,
     * otherwise the fallback is used. More decimals than allowed are reformatted with exactly
     * maximumDecimals truncated places. Example: "12.34567" with max 2 gives "12.34", while "150"
     * with fallback "0" gives "0".
     */
    public static String formatNumberStringCore(String numberString, int maximumDecimals, String numberFormattingIfNotANumber, boolean percentageCheck, boolean showPlusForOnlyPositiveValues, boolean plusIsInStringAlready) {
        if (!FormatUtils.isNumeric(numberString)) {
            return numberFormattingIfNotANumber;
        }

        double numberParsed = FormatUtils.parseDoubleSafe(numberString);
        // the raw string is only kept for values in [0, 100) unless forced
        String stringToFormat = numberFormattingIfNotANumber;
        // |x| is never below zero, so with percentageCheck the test reduces to |x| < 100, which
        // also admits negatives above -100. Without it the range is 0 ≤ x < 100.
        boolean inRange = percentageCheck ?
                !(Math.abs(numberParsed) < 0.0d) && !(Math.abs(numberParsed) >= 100)
                : !(numberParsed < 0.0d) && !(numberParsed >= 100);
        if (plusIsInStringAlready || inRange) {
            stringToFormat = numberString;
        }

        if (FormatUtils.countDecimals(numberString) > maximumDecimals) {
            stringToFormat = FormatUtils.formatDecimalWithPrecision(numberParsed, maximumDecimals);
        }

        // Restores a '+' that the input had but reformatting removed, only for positive values
        // that carry no sign yet.
        if (showPlusForOnlyPositiveValues && numberParsed > 0.0d && numberString.startsWith("+") && !stringToFormat.startsWith("+") && !stringToFormat.startsWith("-")) {
            stringToFormat = "+" + stringToFormat;
        }

        return stringToFormat;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return manufacturer + " " + model;
    }

    public static String currentTimeSeconds() {
        return String.valueOf(System.currentTimeMillis() / 1000L);
    }

    /**
     * count must not exceed the length, or substring throws.
     */
    public static String trimTrailing(String s, int count){
        return s.substring(0,(s.length()-count));
    }

    /**
     * The key is padded with '0' characters or cut to 16 characters for AES-128. The IV must
     * encode to exactly 16 bytes. The decrypted bytes are decoded with the platform charset and
     * returned reversed. Any failure prints the stack trace and gives null.
     */
    public static String decryptAes (String key, String initVector, String encrypted) {
        try {

            if (key.length() < 16) {
                int keyDiff = 16 - key.length();
                for (int g=0;g<keyDiff;g++) {
                    key += "0";
                }
            } else if (key.length() > 16) {
                key = key.substring(0, 16);
            }

            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            byte[] original = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));

            String reversedIV = new StringBuilder(new String(original)).reverse().toString();

            return reversedIV;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // true unless the ringer is known to be in a mode other than normal
    public static boolean isSilentMode(Context context) {
        if(context == null)
            return true;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A vibrate or silent ringer gives false; a null AudioManager gives true.
        return !(audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);
    }

    /**
     * Null gives "", and text containing "http" is returned unchanged. Otherwise the configured
     * base is prefixed and ".png" is added when the name has no dot. Example: "btc" becomes the
     * base plus "btc.png", and "btc.svg" the base plus "btc.svg". With no base set, the result is
     * that null or empty base.
     */
    public static String resolveImageUrl(String imageUrl) {
        if(imageUrl!=null){
            if(!imageUrl.contains("http")){
                // is not a full url
                String baseUrl = AppSettings.getInstance().getCoinIconBaseUrl();
                if(baseUrl!=null && !baseUrl.isEmpty()){
                    baseUrl += imageUrl;
                    if(!imageUrl.contains("."))
                        imageUrl = baseUrl + ".png";
                    else
                        imageUrl = baseUrl;
                }else{
                    imageUrl = baseUrl;
                }
            }
        }else{
            imageUrl="";
        }

        return imageUrl;
    }

    /**
     * Keeps ASCII letters, digits and whitespace; every other character, including accented
     * letters, is removed.
     */
    public static String removeSpecialChars(String in) {
        String result = in.replaceAll("[^a-zA-Z0-9\\s]", "");
        return result;
    }

    /**
     * Uses the system density and truncates the product.
     */
    public static int dpToPx(double dp) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    /**
     * A zero operand gives 0, so dividing by zero returns 0 instead of throwing. Both operands are
     * rounded to ten decimals and the quotient is rounded HALF_DOWN to ten, e.g. 1/3 gives
     * 0.3333333333. NaN makes the BigDecimal constructor throw, which the catch also turns into 0.
     */
    public static double divideScaled(double value1, double value2) {
        double finalVal = 0;
        if (value1 !=0 && value2 != 0) {
            try {
                BigDecimal value1BD = new BigDecimal(value1).setScale(10, RoundingMode.HALF_DOWN);
                BigDecimal value2BD = new BigDecimal(value2).setScale(10, RoundingMode.HALF_DOWN);
                finalVal = value1BD.divide(value2BD,10, RoundingMode.HALF_DOWN).doubleValue();
            } catch (Exception e) {
            }
        }
        return finalVal;
    }

    /**
     * Appends the lower-cased coin name and ".png" to the configured icon base. When that setting
     * is null or empty, its value is returned as is; a null context or name gives "".
     */
    public static String getCoinIconPath(String coinName, Context context) {
        String iconPath= "";
        if(context!=null && coinName!=null){
            iconPath = AppSettings.getInstance(context).getCoinIconUrl();

            if(iconPath!=null && !iconPath.isEmpty())
                iconPath += coinName.toLowerCase() + ".png";
        }

        return iconPath;
    }

    /**
     * Numeric text is reformatted with plainFormat, without grouping and truncated to ten
     * decimals. Any other input, including null, is returned unchanged.
     */
    public static String formatNumericString(String number) {
        if (isNumeric(number)) {
            if (!formatsReady)
                initFormats();

            // Formats the double directly rather than a ten-place BigDecimal, so truncation works
            // on the double's own value.
            return plainFormat.format(parseDoubleSafe(number));
        }
        return number;
    }

    /**
     * Same as dpToPx for whole dp values.
     */
    public static int dpToPxInt(int dp) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    public static double divideByInt(double dividend, int divisor) {
        return FormatUtils.divideScaled(dividend,divisor);
    }

    /**
     * Same as getCoinIconPath, using the image base setting and ".jpg".
     */
    public static String getCoinImagePath(String coinName, Context context) {
        String iconPath= "";
        if(context!=null && coinName!=null){
            iconPath = AppSettings.getInstance(context).getCoinImageUrl();

            if(iconPath!=null && !iconPath.isEmpty())
                iconPath += coinName.toLowerCase() + ".jpg";
        }

        return iconPath;
    }

    /**
     * Removes every occurrence of each entry of AccountSections.emptyAccountList, anywhere in the
     * string and in list order; symbol must be non-null.
     */
    public static String stripSymbolPrefixes(String symbol) {
        String[] emptyImages = AccountSections.emptyAccountList;
        for(String val: emptyImages){
            symbol = symbol.replace(val,"");
        }
        return symbol;
    }

    /**
     * Same key normalisation and IV rule as decryptAes. The plaintext is encoded with the platform
     * charset. Base64.DEFAULT wraps lines and adds a trailing newline, which is why callers strip
     * "\n". Returns null on any failure.
     */
    public static String encryptAes(String key, String initVector, String value) {
        try {
            if (key.length() < 16) {
                int keyDiff = 16 - key.length();
                for (int g=0;g<keyDiff;g++) {
                    key += "0";
                }
            } else if (key.length() > 16) {
                key = key.substring(0, 16);
            }

            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            byte[] encrypted = cipher.doFinal(value.getBytes());

            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Goes through divideScaled, so a zero operand gives 0.
     */
    public static double divideIntByDouble(int intV1, double value2) {
        return divideScaled(intV1, value2);
    }

    /**
     * Width in pixels of the current display orientation.
     */
    public static int getScreenWidthPixels() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * HALF_UP on the double's decimal text, so 2.345 gives 2.35 and -2.345 gives -2.35.
     */
    public static double roundToDecimals(double value, int places) {
        return BigDecimal.valueOf(value)
                .setScale(places, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
    }

    /**
     * Reverses the key and left-pads it with '0' up to 16 characters, then uses it as both the AES
     * key and the IV. Example: key "abc" becomes thirteen zeros followed by "cba". Empty or null
     * text or key, or any exception, gives "".
     */
    public static String encryptWithKey(String text, String key){
        String encrypted = "";

        try {
            if (isNotEmpty(text) && isNotEmpty(key)) {
                // reverses the key
                String reversedIV = new StringBuilder(key).reverse().toString();

                for(int z=key.length();z<16;z++){
                    reversedIV = "0"+reversedIV;
                }

                encrypted = encryptAes(reversedIV,reversedIV,text);
                encrypted = encrypted.replaceAll("\n","");

            }
        } catch (Exception e) {

        }

        return encrypted;
    }

    /**
     * A zero operand gives 0.0; otherwise the quotient is rounded HALF_DOWN to ten decimals, e.g.
     * 2/3 gives 0.6666666667.
     */
    public static double divideIntsScaled(int intV1, int intV2) {
        double finalVal = 0.0d;
        if (intV1 != 0 && intV2 != 0) {
            try {
                BigDecimal value1BD = new BigDecimal(intV1).setScale(10, RoundingMode.HALF_DOWN);
                BigDecimal value2BD = new BigDecimal(intV2).setScale(10, RoundingMode.HALF_DOWN);
                finalVal = value1BD.divide(value2BD,10, RoundingMode.HALF_DOWN).doubleValue();
            } catch (Exception e) {}
        }
        return finalVal;
    }

    /**
     * Zero counts as positive and gets "+".
     */
    public static String plusSignIfPositive(double value){
        return (value >= 0.0d ? "+" : "");
    }

    /**
     * Rounds HALF_DOWN to an integer string, then parses it back. 2.5 gives 2 and 2.51 gives 3.
     * Values outside int range fail to parse and give 0.
     */
    public static int formatIntRounded(double value) {
        DecimalFormat formatterText = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
        formatterText.setRoundingMode(RoundingMode.HALF_DOWN);

        String pattern = "0";
        formatterText.applyPattern(pattern);

        BigDecimal subtotalBD = new BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN);
        String formatterVal = formatterText.format(subtotalBD);
        return FormatUtils.parseIntSafe(formatterVal);
    }

    public static String extractIpAddress(String strValue){
        String ipAddress = null;
        Pattern pattern = Pattern.compile("(?<!\\d|\\d\\.)(?:[01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.(?:[01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.(?:[01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.(?:[01]?\\d\\d?|2[0-4]\\d|25[0-5])(?!\\d|\\.\\d)");
        Matcher matcher = pattern.matcher(strValue);

        if(matcher.find())
        {
            ipAddress = matcher.group();
        }

        return ipAddress;
    }

    /**
     * A zero operand gives 0; otherwise the ten-place quotient is truncated by longValue, e.g.
     * 1999/1000 gives 1.
     */
    public static long divideLongsScaled(long value1, long value2) {
        long finalVal = 0;
        if (value1 != 0 && value2 != 0) {
            try {
                BigDecimal value1BD = new BigDecimal(value1).setScale(10, RoundingMode.HALF_DOWN);
                BigDecimal value2BD = new BigDecimal(value2).setScale(10, RoundingMode.HALF_DOWN);
                finalVal = value1BD.divide(value2BD,10,RoundingMode.HALF_DOWN).longValue();
            } catch (Exception e) {}
        }
        return finalVal;
    }

    /**
     * Defaults to USDT for null, spot, margin, USDT futures and unknown modes; FUT_USDC gives USDC
     * and FUT_COIN_M gives USD.
     */
    public static String getQuoteCurrency(String tradingMode){
        String quoteAsset = "USDT";

        if(tradingMode!=null){
            if(!(tradingMode.equalsIgnoreCase("EXCHANGE") || tradingMode.equalsIgnoreCase("MARGIN") || tradingMode.equalsIgnoreCase("MARGIN_ISO") || tradingMode.equalsIgnoreCase("FUTURES"))){
                if(tradingMode.equalsIgnoreCase("FUT_USDC")){
                    quoteAsset = "USDC";
                }else{
                    if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) quoteAsset = "USD";
                }
            }

        }

        return quoteAsset;
    }

    /**
     * Sets the app's label, launcher bitmap and a color on the recents entry of the activity's
     * task. A null activity or any failure leaves it unchanged.
     */
    public static void setTaskDescriptionFromApp(Activity activity) {
        if (null == activity) {
            return;
        }

        try {
            final ActivityManager.TaskDescription taskDescription;
            final String label = activity.getString(R.string.app_name);

            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);

            // Set a color from your app as the primary color:
            taskDescription = new ActivityManager.TaskDescription(label,
                    bitmap,
                    ContextCompat.getColor(activity, R.color.dark_background_gradient_start));

            activity.setTaskDescription(taskDescription);
        } catch (final Exception ignored) {
        }
    }

    /**
     * Keeps only Patterns.WEB_URL matches that contain "http", so bare host names without a scheme
     * are dropped. Null input throws.
     */
    public static String[] extractUrls(String input) {
        List<String> result = new ArrayList<String>();

        Matcher m = Patterns.WEB_URL.matcher(input);

        while(m.find()) {
            String urlStr = m.group();
            if(urlStr.contains("http")){
                result.add(urlStr);
            }
        }

        String[] finalUrls = (String[]) result.toArray(new String[result.size()]);

        return  finalUrls;
    }

    public static double identity(double d) {
        return d;
    }

    /**
     * Works in seconds: shifts by two hours, rounds down to a whole day, then shifts back, which
     * gives the start of the day in a fixed UTC+2 frame. Example: 90000 becomes 97200, then 86400,
     * then 79200.
     */
    public static long startOfDay(long tstamp) {
        long numSecsGMT1 = 86400;
        long fee8am = (int)((tstamp + 7200) / numSecsGMT1 * numSecsGMT1) - 7200;
        return fee8am;
    }

    /**
     * When logged in, applies the stored language as the default locale and to the context's
     * resources, mapping the two Chinese region codes to their locales. When not logged in, it
     * checks again on a new Timer thread every 500 ms, with no limit, so the update may run off
     * the main thread.
     */
    public static void applyAppLocale(Context context) {

        if(context != null){
            if(AccountManager.isLoggedIn()){
                String languageCode = AccountManager.getInstance(context).getLanguageCode();
                Locale myLocale = new Locale(languageCode);

                if(languageCode.equalsIgnoreCase("zh-rCN")){
                    myLocale = Locale.CHINA;
                }else if(languageCode.equalsIgnoreCase("zh-rTW")){
                    myLocale = Locale.TAIWAN;
                }

                Locale.setDefault(myLocale);
                Resources res = context.getResources();
                Configuration conf = new Configuration(res.getConfiguration());
                conf.locale = myLocale;
                context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
            }else{
                // retry in 500 ms
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling ends this one-shot timer's thread before the next attempt
                        // creates its own.
                        timer.cancel();
                        applyAppLocale(context);
                    }
                };
                timer.schedule(task,500);
            }
        }

    }

    /**
     * Returns the text before the '(' only when splitting gives exactly two parts, e.g. "Name (X)"
     * gives "Name " with the trailing space. Two parentheses or a trailing "(" leave the input
     * unchanged.
     */
    public static String stripParentheses(String input) {
        if(input.contains("(")){
            String[] inputParts = input.split("\\(");
            if(inputParts.length==2){
                return inputParts[0];
            }
        }
        return input;
    }

    /**
     * Returns 0 for null or non-numeric text. Because isNumeric accepts "NaN" and "Infinity",
     * those parse to the matching special values.
     */
    public static double parseDoubleSafe(String doubleString) {
        double number = 0l;
        try{
            if(FormatUtils.isNumeric(doubleString))
                number = Double.parseDouble(doubleString);
        }catch (Exception e){}
        return number;
    }

    /**
     * Pads only the month to two digits, e.g. day 5, month 3 gives "03/5".
     */
    public static String formatMonthDay(int day, int month) {
        return (month<10 ? "0": "") + String.valueOf(month) + "/" + String.valueOf(day);
    }

    /**
     * Only a name of exactly two space-separated parts is shortened, e.g. "First Last" becomes "F.
     * Last"; other names are returned unchanged.
     */
    public static String abbreviateFirstName(String fullName) {
        if(fullName!=null){
            String[] nameParts = fullName.split(" ");
            if(nameParts.length==2){
                fullName = nameParts[0].charAt(0)+". "+nameParts[1];
            }
        }
        return fullName;
    }

    /**
     * Rounds down to a whole number of steps. Example: 0.157 with step 0.01 gives 15.7, then 15,
     * then 0.15. A zero step or value gives 0 because divideScaled returns 0.
     */
    public static double floorToStep(double value, double step) {
        return FormatUtils.multiplyScaled(step, Math.floor(FormatUtils.divideScaled(value, step)));
    }

    /**
     * Maps two exchange codes, compared ignoring case, to display names; anything else gives "".
     */
    public static String exchangeDisplayName(String exchange) {
        if(exchange!=null && !exchange.isEmpty()){
            if(exchange.equalsIgnoreCase("BNC")){
                return "Binance";
            }

            if(exchange.equalsIgnoreCase("BTX")){
                return "Bittrex";
            }
        }
        return "";
    }

    /**
     * Builds year/month/day with the month and a single-digit year zero-padded but the day
     * unpadded, e.g. (7, 3, 24) gives "24/03/7". Null arguments throw.
     */
    public static String formatDate(Integer date, Integer month, Integer year) {
        String monthStr = month<10 ? "0" + month : String.valueOf(month);
        String yearStr = year<10 ? "0" + year : String.valueOf(year);
        return yearStr + "/" + monthStr + "/" + date;
    }

    /**
     * Neither argument may be null.
     */
    public static void toggleKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(view.getApplicationWindowToken(),
                InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Formats with plainFormat, then parses and formats the text again; both passes truncate to
     * ten decimals.
     */
    public static String formatDisplayValue(double value){
        String valueStr = FormatUtils.formatPlainValue(value);
        valueStr = FormatUtils.formatNumericValue(valueStr);
        return valueStr;
    }

    /**
     * Two truncated decimals from the shared cached formatter.
     */
    public static String formatTwoDecimals(double value) {
        return formatWithDecimalsFormat(value,2);
    }

    public static String formatPlainValue(double value) {
        return formatPlainDecimal(value);
    }

    /**
     * Tints the toast's background and text with theme colors before showing it. getView can
     * return null for text toasts on newer Android versions, in which case the default styling is
     * shown.
     */
    public static void showStyledToast(Context context, String content, int length) {
        if(context!=null){
            Toast toast = Toast.makeText(context, content, length);
            View toastView = toast.getView();
            if(toastView!=null) {
                toastView.getBackground().setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.backgroundPrimaryColor),PorterDuff.Mode.SRC_IN);
                TextView text = toastView.findViewById(android.R.id.message);
                text.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
            }
            toast.show();
        }
    }

    public static String formatNumericValue(String value) {
        return formatNumericString(value);
    }

    public static String formatDecimalAutoGrouping(double value){
        // Grouping separators appear only from 100000 up. Example: 123456.789 gives "123,456.78"
        // in a comma-grouping locale, and 99999.999 gives "99999.99". Both truncate to two
        // decimals.
        final boolean hasGrouping = value>=100000;
        try {
            BigDecimal bd = BigDecimal.valueOf(value);
            final BigDecimal subtotalBD = bd.setScale(10, RoundingMode.HALF_DOWN);
            final DecimalFormat formatterText = (DecimalFormat) getCachedDecimalFormat(2, hasGrouping);
            return formatterText.format(subtotalBD);
        } catch (Exception ex) {
            return "0";
        }
    }

    public static String formatIntegerPlain(int value) {
        return formatIntPlain(value);
    }

    /**
     * Converts using the context's display metrics, including the font scale, and truncates to an
     * int.
     */
    public static int spToPx(Context context, float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static String formatWithPrecision(double value, int minDecimals) {
        return formatDecimalWithPrecision(value,minDecimals);
    }

    /**
     * Values in [0.001, 0.01) get three decimals, [0.0001, 0.001) four, and everything else,
     * including negatives, two. All are truncated, e.g. 0.00567 gives "0.005".
     */
    public static String formatSmartDecimals(double value) {
        if(value<0.01 && value>=0.001)
            return FormatUtils.formatWithDecimalsFormat(value,3);
        else if(value<0.001 && value>=0.0001)
            return FormatUtils.formatWithDecimalsFormat(value,4);
        else
            return FormatUtils.formatTwoDecimals(value);
    }

    public static String formatLongPlainValue(long longTs) {
        return formatLongPlain(longTs);
    }

    public static String toUpperSafe(String eventType) {
        if(eventType!=null)
            return eventType.toUpperCase();
        return  "";
    }

    /**
     * The float is widened to double first, so its binary error becomes visible before truncation;
     * 0.1f with 2 decimals still prints "0.10".
     */
    public static String formatFloatWithPrecision(float value, int minDecimals) {
        return FormatUtils.formatDecimalWithPrecision(value,minDecimals);
    }

    /**
     * 13-digit values are read as milliseconds and 10-digit values as seconds; any other length is
     * replaced by 0, i.e. the epoch. The pattern follows android.text.format.DateFormat. Errors
     * give "".
     */
    public static String formatTimestamp(long timestamp, String format) {
        String dateString = "";

        try{
            String stringValue = String.valueOf(timestamp);
            if(stringValue.length()==13){
                // normal
            }else if(stringValue.length()==10){
                // fill some numbers to make milliseconds
                timestamp = multiplyLongs(timestamp, 1000);
            }else{
                timestamp = 0;
            }
            Date date = new Date(timestamp);
            dateString = (String) DateFormat.format(format, date);
        }catch (Exception ex){
        }

        return dateString;
    }

    /**
     * Rounds both operands to ten decimals before subtracting; NaN or infinity gives 0.
     */
    public static double subtractSafe(double value1, double value2) {
        double finalVal = 0;
        try {
            BigDecimal value1BD = new BigDecimal(value1).setScale(10, RoundingMode.HALF_DOWN);
            BigDecimal value2BD = new BigDecimal(value2).setScale(10, RoundingMode.HALF_DOWN);
            finalVal = value1BD.subtract(value2BD).doubleValue();
        } catch (Exception e) {}
        return finalVal;
    }

    /**
     * Converts to seconds by digit count and compares strictly against the year start computed at
     * class load. Unrecognised lengths become 0 and give false.
     */
    public static boolean isAfterYearStart(long tm) {
        long tmSecs = normalizeTimestampSeconds(tm);
        boolean beforeOfTs = tmSecs > startOfYear;
        return beforeOfTs;
    }

    /**
     * Goes through plainFormat first, which truncates to ten decimals, then pads to exactly
     * minDecimals truncated places. Non-numeric text ends as 0.
     */
    public static String formatParsedPrecision(String value, int minDecimals) {
        value = FormatUtils.formatNumericString(value);
        double valueParsed = FormatUtils.parseDoubleSafe(value);
        return FormatUtils.formatDecimalWithPrecision(valueParsed,minDecimals);
    }

    /**
     * Same digit-count rule as formatTimestamp, but uses SimpleDateFormat in the user's stored
     * language.
     */
    public static String formatTimestampLocale(long timestamp, String format) {
        String dateString = "";

        try{
            String stringValue = String.valueOf(timestamp);
            if(stringValue.length()==13){
                // normal
            }else if(stringValue.length()==10){
                // fill some numbers to make milliseconds
                timestamp = multiplyLongs(timestamp, 1000);
            }else{
                timestamp = 0;
            }
            Date date = new Date(timestamp);
            String myLocale = AccountManager.getInstance().getLanguageCode();
            Locale loc = new Locale(myLocale);
            SimpleDateFormat fmt = new SimpleDateFormat(format, loc);
            dateString = fmt.format(date);
        }catch (Exception ex){
        }

        return dateString;
    }

    /**
     * Rounds both operands to ten decimals before adding; NaN or infinity gives 0.
     */
    public static double addSafe(double value1, double value2) {
        double finalVal = 0;
        try {
            BigDecimal value1BD = new BigDecimal(value1).setScale(10, RoundingMode.HALF_DOWN);
            BigDecimal value2BD = new BigDecimal(value2).setScale(10, RoundingMode.HALF_DOWN);
            finalVal = value1BD.add(value2BD).doubleValue();
        } catch (Exception e) {}
        return finalVal;
    }

    /**
     * True for FUT_COIN_M mode or either inverse flag; eii must be non-null.
     */
    public static boolean isFuturesOrCoinItem(ExchangeInfoItem eii) {
        eii.getTradingMode();
        return isCoinMarginedItem(eii) || eii.isInversePerpetual() || eii.isInverseFutures();
    }

    /**
     * offset is in seconds and is added to the current millisecond time.
     */
    public static String formatTimestampOffset(int offset, String format) {
        return formatTimestamp(System.currentTimeMillis() + (offset*1000L), format);
    }

    /**
     * Removes non-alphanumeric characters, then replaces spaces with underscores, e.g. "Maker
     * Model-X" becomes "Maker_ModelX".
     */
    public static String getDeviceNameSlug() {
        return removeSpecialChars(getDeviceName()).replace(" ", "_");
    }

    public static String getMarketTypeName(String tradingMode) {
        return getMarketTypeLabel(tradingMode, true);
    }

    /**
     * Draws the background first, or white when none is set, then the view on top. A view that has
     * not been laid out has zero size, so createBitmap throws and the result is null.
     */
    public static Bitmap captureViewBitmap(View viewToBitmap){
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(viewToBitmap.getWidth(), viewToBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Drawable drawable = viewToBitmap.getBackground();
            if (drawable != null) {
                drawable.draw(canvas);
            } else {
                // no background is set
                canvas.drawColor(Color.WHITE);
            }
            viewToBitmap.draw(canvas);
        }

        catch (Exception allOrIgnore) {
            return null;
        }
        return bitmap;
    }

    /**
     * Exactly two truncated decimals.
     */
    public static String formatPaddedTwoDecimals(double number) {
        return formatDecimalPadded(number, 2, true);
    }

    /**
     * Maps each trading mode, compared ignoring case, to its localized name; null or unknown modes
     * give "". uppercase uses the default locale.
     */
    public static String getMarketTypeLabel(String tradingMode, boolean uppercase) {
        String label = "";

        if(tradingMode!=null) {
            if(tradingMode.equalsIgnoreCase("EXCHANGE")){
                label = Application.getInstance().getString(R.string.spot);
            }else {
                if (tradingMode.equalsIgnoreCase("MARGIN"))
                    label = Application.getInstance().getString(R.string.margin);
                else {
                    if (tradingMode.equalsIgnoreCase("MARGIN_ISO")){
                        label= Application.getInstance().getString(R.string.margin_iso);
                    }else{
                        if (tradingMode.equalsIgnoreCase("FUTURES")) {
                            label = Application.getInstance().getString(R.string.futures);
                        }
                        else {
                            if (tradingMode.equalsIgnoreCase("FUT_USDC")){
                                label= Application.getInstance().getString(R.string.futures_usdc);
                            }
                            else {
                                if (tradingMode.equalsIgnoreCase("FUT_COIN_M"))
                                    label = Application.getInstance().getString(R.string.futures_coin_m);
                                else {
                                    if (tradingMode.equalsIgnoreCase("FUNDING")) {
                                        label = Application.getInstance().getString(R.string.transfer_funding_wallet);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (uppercase)
                label = label.toUpperCase();
        }

        return label;
    }

    /**
     * Only "true", ignoring case, is true; null is false.
     */
    public static boolean parseBooleanString(String showTrades) {
        return showTrades!=null && showTrades.equalsIgnoreCase("true");
    }

    /**
     * Below 100, two truncated decimals; otherwise none, e.g. 99.999 gives "99.99" and 150.7 gives
     * "150".
     */
    public static String formatLimitedDecimals(double value) {
        if(value<100){
            return formatDecimalPadded(value, 2,true);
        }else{
            return formatDecimalPadded(value,0,true);
        }
    }

    /**
     * Short variant of getMarketTypeLabel; FUNDING uses the same resource as the long label.
     */
    public static String getMarketTypeShortLabel(String tradingMode, boolean uppercase) {
        String label = "";

        if(tradingMode!=null) {
            if(tradingMode.equalsIgnoreCase("EXCHANGE")){
                label = Application.getInstance().getString(R.string.spot_short);
            }else {
                if (tradingMode.equalsIgnoreCase("MARGIN"))
                    label = Application.getInstance().getString(R.string.margin_short);
                else {
                    if (tradingMode.equalsIgnoreCase("MARGIN_ISO")){
                        label= Application.getInstance().getString(R.string.margin_iso_short);
                    }else{
                        if (tradingMode.equalsIgnoreCase("FUTURES")) {
                            label = Application.getInstance().getString(R.string.futures_short);
                        }
                        else {
                            if (tradingMode.equalsIgnoreCase("FUT_USDC")){
                                label= Application.getInstance().getString(R.string.futures_usdc_short);
                            }
                            else {
                                if (tradingMode.equalsIgnoreCase("FUT_COIN_M"))
                                    label = Application.getInstance().getString(R.string.futures_coin_m_short);
                                else {
                                    if (tradingMode.equalsIgnoreCase("FUNDING")) {
                                        label = Application.getInstance().getString(R.string.transfer_funding_wallet);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (uppercase)
                label = label.toUpperCase();
        }

        return label;
    }

    /**
     * Same result as parseBooleanString.
     */
    public static boolean isTrueLiteral(String value) {
        return "true".equalsIgnoreCase(value);
    }

    /**
     * Keeps the futures modes from AccountSections.accountTypesCopy in their original order.
     */
    public static ArrayList getFuturesTypes() {
        ArrayList<String> futuresTypes = new ArrayList<>();

        for (String availType:AccountSections.accountTypesCopy) {

            if(isFuturesType(availType)) {
                futuresTypes.add(availType);
            }

        }

        return futuresTypes;
    }

    /**
     * FLOOR at ten places, then truncation toward zero to at most eight decimals. Example:
     * -0.123456789 gives "-0.12345678".
     */
    public static String formatEightDecimals(double value){
        try {
            BigDecimal bd = BigDecimal.valueOf(value);
            bd = bd.setScale(10, RoundingMode.FLOOR);

            final DecimalFormat formatterText = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
            formatterText.setRoundingMode(RoundingMode.DOWN);
            formatterText.applyPattern("0.########");

            return formatterText.format(bd);
        } catch (final Exception ex) {
            return "0";
        }
    }
}
