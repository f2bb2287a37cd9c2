package app.util;

import java.util.Locale;

/**
 * Constants shared across the app: the one number-format locale and the enums of order,
 * position and market values.
 */
public final class AppConstants {

    private AppConstants() {
    }

    /** Locale of every number the app formats or parses: '.' decimal separator, ',' grouping. */
    public static final class LocaleHolder {
        public static final Locale locale = Locale.US;

        private LocaleHolder() {
        }
    }

    /** ISO codes of the fiat currencies the app shows values in. */
    public static final String[] fiatCurrencies = {
            "AED", "AUD", "BDT", "BGN", "BRL", "CAD", "CHF", "CLP", "COP", "CNY", "CZK", "DKK", "EUR",
            "GBP", "GEL", "HKD", "HRK", "HUF", "IDR", "INR", "ILS", "JPY", "KES", "KRW", "LKR", "MAD",
            "MXN", "MYR", "NZD", "NGN", "NOK", "PEN", "PHP", "PKR", "PLN", "RUB", "RON", "SEK", "SGD",
            "THB", "TRY", "UAH", "USD", "VND", "ZAR"
    };

    /** Values a wallet row can show. */
    public enum ExtraType {
        BALANCE_WALLET, AVAILABLE_WALLET, WITHDRAWABLE_WALLET, TRADE_WALLET, UPNL_WALLET
    }

    /** Order types as shown to the user. */
    public enum OrderType {
        LIMIT, LIMIT_TPSL, MARKET, STOP_LOSS, TAKE_PROFIT, SETTLE_POSITION, STOP_LOSS_LIMIT,
        TAKE_PROFIT_LIMIT, CONDITIONAL_LIMIT, CONDITIONAL_MARKET, TRAILING_STOP, OCO
    }

    /** Order types of a request or an exchange's order. */
    public enum OrderTypeValue {
        LIMIT, MARKET, STOP_LOSS, STOP_LOSS_LIMIT, TAKE_PROFIT, TAKE_PROFIT_LIMIT, OCO, TRAILING_STOP
    }

    public enum OrderSideValue {
        BUY, SELL
    }

    public enum OrderStatusValue {
        OPEN, PARTIALLY_FILLED, FILLED, EXPIRED, CANCELED, REJECTED
    }

    public enum TimeInForceValue {
        GTC, IOC, FOK
    }

    /** Price an order's trigger follows; TS_TYPE_* are the trailing-stop kinds. */
    public enum TriggerTypeValue {
        LAST, MARK, INDEX, TS_TYPE_STOP_LOSS, TS_TYPE_STOP_LOSS_LIMIT, TS_TYPE_TAKE_PROFIT,
        TS_TYPE_TAKE_PROFIT_LIMIT
    }

    public enum MarginMode {
        CROSS, ISOLATED
    }

    public enum PositionMode {
        HEDGE, ONE_WAY
    }

    public enum PositionSideValue {
        LONG, SHORT
    }

    /** Flags an order can carry. */
    public enum OrderParameterValue {
        POST_ONLY, REDUCE_ONLY, TIME_IN_FORCE, STOP_TRIGGER_TYPE
    }

    /** Rows of an order's detail view. */
    public enum OrderDetailInfoType {
        STATUS, ORDER_ID, SIZE_FILLED, FEES, TIME_IN_FORCE, POST_ONLY, LIMIT, REDUCE_ONLY, ORDER_IN_SESSION
    }

    public enum MarketParameterType {
        LEVERAGE, MARGIN_MODE, POSITION_MODE
    }

    public enum ApiPermission {
        SPOT_READING, SPOT_TRADING, FUTURES_READING, FUTURES_TRADING
    }

    public enum KlineInterval {
        M1, M3, M5, M15, M30, H1, H4, D1, W1
    }

    /** Lists of the copy-trading screens. */
    public enum RalvoVoType {
        CTME_MY_COPIES, CTSG_MARKETPLACE, CTSG_MY_CHANNELS, CT_BK_ORDERS
    }
}
