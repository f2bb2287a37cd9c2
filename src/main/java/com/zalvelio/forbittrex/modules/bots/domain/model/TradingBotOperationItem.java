package com.zalvelio.forbittrex.modules.bots.domain.model;

/** One operation of a trading bot, as app.listener.TradingBotListener passes it on; used only as a type. */
public class TradingBotOperationItem {
}
