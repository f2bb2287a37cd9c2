/*
 * Builds trading model objects by hand and checks the figures they compute. These are a position's
 * unrealised PnL and ROE from its entry, quantity, leverage and side, an order's totals from the
 * fills added to it, and the country gate for trading. Robolectric runs the class on an SDK 35
 * Android runtime. The fill helper gives every fill the same fee currency so that the order's fee
 * asset can be read back.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPartialTradeDetailItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.util.AppConstants;

/**
 * The rules the trading screens rest on: a position's PnL and ROE, an order's totals from its
 * fills, and whether the user's country may trade.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TradingModelRulesTest {

    @Test
    public void positionPnlFollowsTheSideAndRoeTheMargin() {
        OpenPositionResponse position = new OpenPositionResponse();
        position.setInfoItem(new ExchangeInfoItem());
        position.setLimit(100);
        position.setQuantity(2);
        position.setLeverage("5");
        position.setIsBuy(true);
        // A long from a limit of 100 with quantity 2: at 110 the PnL is (110 − 100) × 2 = 20, and
        // 20 over the margin of 40 gives an ROE of 50%.
        assertEquals(20, position.calculateUnrealisedPnl(110), 1e-9);
        // margin 2 x 100 / 5 = 40
        assertEquals(50, position.calculateRoePcnt(110), 1e-9);

        position.setIsBuy(false);
        // Switching to a short reverses the sign: (100 − 110) × 2 = −20.
        assertEquals(-20, position.calculateUnrealisedPnl(110), 1e-9);
        // the exchange's margin wins over the computed one
        position.setPosMargin(80);
        // With a margin of 80 set, −20 / 80 gives −25%.
        assertEquals(-25, position.calculateRoePcnt(110), 1e-9);
        // A current price of zero yields an ROE of 0, not a figure from the formula.
        assertEquals(0, position.calculateRoePcnt(0), 0);
    }

    @Test
    public void fillsGiveTheAveragePriceTotalAndFees() {
        KTOrderDetailItem order = new KTOrderDetailItem(new ExchangeInfoItem(),
                new KTOrderType(AppConstants.OrderTypeValue.LIMIT), new KTOrderSide(AppConstants.OrderSideValue.BUY),
                new KTOrderStatus(AppConstants.OrderStatusValue.PARTIALLY_FILLED));
        order.setAmount("8");
        order.addPartialTrade(fill("t1", 1, 100, 0.1), true);
        order.addPartialTrade(fill("t2", 3, 600, 0.3), true);
        // the same fill reported twice counts once
        order.addPartialTrade(fill("t2", 3, 600, 0.3), true);

        // Fills t1 (1 for 100 quote, fee 0.1) and t2 (3 for 600, fee 0.3) give 4 filled, a total
        // of 700, an average of 700 / 4 = 175 and fees of 0.4. Against the amount of 8 that is 50%
        // filled.
        assertEquals(4, order.getFilledAmountValue(), 1e-9);
        assertEquals(175, order.getExecutedPriceValue(), 1e-9);
        assertEquals(700, order.getTotalValue2(), 1e-9);
        assertEquals(0.4, order.getFeeAmountValue(), 1e-9);
        // The fee asset comes from the fills' fee currency, which fill always sets to USDT.
        assertEquals("USDT", order.getFeeAsset());
        assertEquals(50, order.getFilledPercentage());
    }

    @Test
    public void countryRulesDecideWhetherTradingIsAllowed() {
        TradingNotAllowedInfoItem info = new TradingNotAllowedInfoItem();
        // no store country: blocked, and the sections are hidden
        assertFalse(info.isTradingAllowed());
        assertTrue(info.shouldHideSections());

        // With the same store and current country and no forbidden list, trading is allowed. A
        // list that leaves out the current country changes nothing.
        info.setUserStoreCountry("ES");
        info.setCurrentCountry("ES");
        assertTrue(info.isTradingAllowed());
        info.setForbiddenTradingCountries("US,CA");
        assertTrue(info.isTradingAllowed());
        // Moving the current country onto the list blocks trading, and the user-allowed flag lifts
        // that block again.
        info.setCurrentCountry("US");
        assertFalse(info.isTradingAllowed());
        info.setForbiddenTradingUserAllowedEnabled(true);
        assertTrue(info.isTradingAllowed());

        info.setForbiddenTradingUserAllowedEnabled(false);
        info.setCurrentCountry("ES");
        // The all-countries flag blocks even a country that is not on the list.
        info.setForbiddenTradingAllEnabled(true);
        assertFalse(info.isTradingAllowed());
    }

    /**
     * Makes one fill with the given trade ID, traded amount, quote value and fee, always in USDT
     * and flagged. Passing an ID again with the same values is how the test sends a repeated fill.
     */
    private static KTPartialTradeDetailItem fill(String id, double amount, double quote, double fee) {
        KTPartialTradeDetailItem trade = new KTPartialTradeDetailItem();
        trade.setTradeId(id);
        trade.setTradedAmountValue(amount);
        trade.setQuoteValue(quote);
        trade.setFeeValue(fee);
        trade.setFeeCurrency("USDT");
        trade.setFlagged(true);
        return trade;
    }
}
