/*
 * Checks FormatUtils' number parsing, decimal formatting, quote currency and mode helpers, and
 * MarketStatsStore's price lookup by calling them directly under Robolectric.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FormatUtilsTest {

    @Test
    public void parsingFallsBackToZero() {
        assertEquals(1234.5, FormatUtils.parseDoubleSafe("1234.5"), 0.0);
        // The comma and trailing letters make the whole string unparsable, so the result is 0 and
        // not a partial 12.3; null also gives 0.
        assertEquals(0.0, FormatUtils.parseDoubleSafe("12,3abc"), 0.0);
        assertEquals(0.0, FormatUtils.parseDoubleSafe(null), 0.0);
    }

    @Test
    public void formattingKeepsTheAskedDecimalsAndRoundsDown() {
        // The decimals count is a minimum: 12.5 with 4 is padded to 12.5000, while 0.12345 with 2
        // keeps four decimals as 0.1234, so the fifth digit is cut and not rounded up to 0.1235.
        assertEquals("12.5000", FormatUtils.formatWithMinDecimals(12.5, 4));
        assertEquals("0.1234", FormatUtils.formatWithMinDecimals(0.12345, 2));
    }

    @Test
    public void quoteCurrencyFollowsTradingMode() {
        assertEquals("USDT", FormatUtils.getQuoteCurrency("EXCHANGE"));
        assertEquals("USDT", FormatUtils.getQuoteCurrency("FUTURES"));
        assertEquals("USDC", FormatUtils.getQuoteCurrency("FUT_USDC"));
        assertEquals("USD", FormatUtils.getQuoteCurrency("FUT_COIN_M"));
    }

    @Test
    public void futuresModesAndFiatCodes() {
        assertTrue(FormatUtils.isFuturesType("FUT_COIN_M"));
        assertFalse(FormatUtils.isFuturesType("MARGIN"));
        assertTrue(FormatUtils.isFiatCurrency("EUR"));
        assertFalse(FormatUtils.isFiatCurrency("USDT"));
    }

    @Test
    public void brokerOrderIdsAreRecognised() {
        assertTrue(FormatUtils.containsBrk("brk12abc_0_PTA"));
        assertFalse(FormatUtils.containsBrk("123456"));
    }

    @Test
    public void storedPricesValueCoinsInTheModesQuote() {
        // The price is stored under the pair BTCUSDT and read back by the coin BTC in the same
        // mode, and the quote coin itself is valued at 1.
        MarketStatsStore.updateLastPrice("BTCUSDT", 50000.0, "EXCHANGE");
        assertEquals(50000.0, MarketStatsStore.getPrice("BTC", "EXCHANGE"), 0.0);
        assertEquals(1.0, MarketStatsStore.getPrice("USDT", "EXCHANGE"), 0.0);
        // For FUT_USDC, getBtcPrice returns the stored 50000 only with its flag true, and 0 with
        // it false.
        assertEquals(50000.0, MarketStatsStore.getBtcPrice("FUT_USDC", true), 0.0);
        assertEquals(0.0, MarketStatsStore.getBtcPrice("FUT_USDC", false), 0.0);
    }
}
