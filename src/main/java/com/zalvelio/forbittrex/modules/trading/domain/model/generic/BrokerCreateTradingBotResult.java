package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The answer handed to a listener when the broker has created a trading bot. Its callers only
 * pass it on.
 */
public class BrokerCreateTradingBotResult {
}
