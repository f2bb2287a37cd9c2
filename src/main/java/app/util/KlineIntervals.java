/*
 * Parallel arrays for eight candle intervals, where one index gives a display name, an interval
 * code and an enum value. Index 4, for example, gives "1h", "1H" and H1. Changing the order or
 * adding an entry in one array without the others misaligns lookups by index.
 */
package app.util;

public interface KlineIntervals {
    String[] intervalNames = {"1min", "5min", "15min", "30min", "1h", "4h", "1Dutc", "1Wutc"};
    String[] intervalNamesCopy = {"1min", "5min", "15min", "30min", "1h", "4h", "1Dutc", "1Wutc"};
    String[] intervalCodes = {"1m", "5m", "15m", "30m", "1H", "4H", "1Dutc", "1Wutc"};
    AppConstants.KlineInterval[] intervalEnums = {
            AppConstants.KlineInterval.M1,
            AppConstants.KlineInterval.M5,
            AppConstants.KlineInterval.M15,
            AppConstants.KlineInterval.M30,
            AppConstants.KlineInterval.H1,
            AppConstants.KlineInterval.H4,
            AppConstants.KlineInterval.D1,
            AppConstants.KlineInterval.W1
    };
}
