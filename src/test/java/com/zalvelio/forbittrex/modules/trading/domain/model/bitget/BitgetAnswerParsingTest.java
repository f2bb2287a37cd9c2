/*
 * Gson fills each answer class straight from an inline JSON string, and each assertion then reads
 * a getter that derives its value rather than returning a stored field. The class and its tests
 * need no Android runtime and no server. A JSON key that no longer matches a field name, or a
 * changed derivation, fails here.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

/**
 * The rules the Bitget answers derive from what the exchange sends: success, a coin's whole
 * holding, and the price and amount steps of a market.
 */
public class BitgetAnswerParsingTest {

    /**
     * One Gson with default settings serves every test; it maps JSON keys to fields by name, so
     * the strings below must use the classes' field names.
     */
    private final Gson gson = new Gson();

    @Test
    public void onlyCode00000IsSuccess() {
        // Only the code string "00000" counts as success. "40037" fails, and so does an empty
        // object with no code at all, while msg is kept as sent.
        assertTrue(gson.fromJson("{\"code\":\"00000\",\"msg\":\"success\"}", BTGAPIResponseBaseObject.class).isSuccess());
        BTGAPIResponseBaseObject refused = gson.fromJson("{\"code\":\"40037\",\"msg\":\"Apikey does not exist\"}", BTGAPIResponseBaseObject.class);
        assertFalse(refused.isSuccess());
        assertEquals("Apikey does not exist", refused.getMsg());
        assertFalse(gson.fromJson("{}", BTGAPIResponseBaseObject.class).isSuccess());
    }

    @Test
    public void spotHoldingIsAvailablePlusFrozenPlusLocked() {
        // The USDT holding adds 10.5 available, 2 frozen and 0.25 locked to give 12.75; getTotal
        // returns a string, hence the parse.
        BTGBalanceResponse response = gson.fromJson("{\"code\":\"00000\",\"data\":["
                + "{\"coin\":\"USDT\",\"available\":\"10.5\",\"frozen\":\"2\",\"locked\":\"0.25\"},"
                + "{\"coin\":\"BTC\",\"available\":\"0.1\"}]}", BTGBalanceResponse.class);
        assertEquals("USDT", response.getData().get(0).getCoin());
        assertEquals(12.75, Double.parseDouble(response.getData().get(0).getTotal()), 0);
        // missing amounts count as zero
        assertEquals(0.1, Double.parseDouble(response.getData().get(1).getTotal()), 0);
    }

    @Test
    public void spotStepsComeFromThePrecisions() {
        BTGExchangeInfoResponse response = gson.fromJson("{\"code\":\"00000\",\"data\":["
                + "{\"symbol\":\"BTCUSDT\",\"baseCoin\":\"BTC\",\"quoteCoin\":\"USDT\",\"pricePrecision\":\"2\","
                + "\"quantityPrecision\":\"6\",\"minTradeAmount\":\"0.0001\",\"status\":\"online\"},"
                + "{\"symbol\":\"XUSDT\",\"pricePrecision\":\"0\",\"quantityPrecision\":\"0\",\"status\":\"halt\"}]}",
                BTGExchangeInfoResponse.class);
        // Steps are ten to the minus precision: pricePrecision 2 gives a tick of 0.01 and
        // quantityPrecision 6 a lot of 0.000001, while precision 0 gives the string "1".
        // getSymbolKey keeps the pair, getSymbol gives the quote coin and getMarket gives the base
        // coin.
        BTGExchangeInfoResponse.InfoResponseObject btc = response.getData().get(0);
        assertEquals("BTCUSDT", btc.getSymbolKey());
        assertEquals("USDT", btc.getSymbol());
        assertEquals("BTC", btc.getMarket());
        assertEquals(0.01, Double.valueOf(btc.getTickSize()), 0);
        assertEquals(0.000001, Double.valueOf(btc.getLotSize()), 0);
        // Tradability follows status: "online" is tradable and "halt" is not.
        assertTrue(btc.isTradable());
        assertEquals("1", response.getData().get(1).getTickSize());
        assertFalse(response.getData().get(1).isTradable());
    }

    @Test
    public void futuresTickIsTheEndStepInTheLastPriceDecimal() {
        BTGExchangeInfoFuturesResponse response = gson.fromJson("{\"code\":\"00000\",\"data\":["
                + "{\"symbol\":\"BTCUSDT\",\"pricePlace\":\"1\",\"priceEndStep\":\"5\",\"volumePlace\":\"3\",\"sizeMultiplier\":\"0.001\"},"
                + "{\"symbol\":\"ETHUSDT\",\"pricePlace\":\"2\"}]}",
                BTGExchangeInfoFuturesResponse.class);
        // The tick is priceEndStep times ten to the minus pricePlace, 5 × 0.1 = 0.5. ETHUSDT has
        // no end step and a pricePlace of 2, giving 0.01, so a missing step acts as 1. The lot is
        // sizeMultiplier as sent, not a value derived from volumePlace.
        assertEquals(0.5, Double.valueOf(response.getData().get(0).getTickSize()), 0);
        assertEquals("0.001", response.getData().get(0).getLotSize());
        assertEquals(0.01, Double.valueOf(response.getData().get(1).getTickSize()), 0);
    }
}
