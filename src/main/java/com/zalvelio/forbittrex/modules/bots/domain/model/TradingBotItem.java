package com.zalvelio.forbittrex.modules.bots.domain.model;

/** A trading bot, as the bot listeners (app.listener) pass it on; they use it only as a type. */
public class TradingBotItem {
}
