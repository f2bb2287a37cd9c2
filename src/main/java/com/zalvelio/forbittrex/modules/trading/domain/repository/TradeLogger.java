package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.main.presentation.Application;

/**
 * The trades shared by this user, kept on the device in the order journal. Their count is what
 * TradingRepository checks against the trade-sharing limit.
 */
public class TradeLogger {
    static final String JOURNAL = "shared_trades";
    private static TradeLogger instance;

    public static synchronized TradeLogger getInstance() {
        if (instance == null) {
            instance = new TradeLogger();
        }
        return instance;
    }

    private OrderJournal journal() {
        return new OrderJournal(Application.getInstance());
    }

    public int getLoggedCount() {
        return journal().entries(JOURNAL).length();
    }

    public void logTrade(String tradingMarket, String market, String symbol, String price, String amount,
                         String action, String orderId, String tradingMode) {
        journal().append(JOURNAL, OrderJournal.entry("tradingMarket", tradingMarket, "market", market,
                "symbol", symbol, "price", price, "amount", amount, "action", action, "orderId", orderId,
                "tradingMode", tradingMode));
    }
}
