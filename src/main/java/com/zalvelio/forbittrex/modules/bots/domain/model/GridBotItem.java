package com.zalvelio.forbittrex.modules.bots.domain.model;

/** A grid bot, as the grid bot listeners (app.listener) pass it on; they use it only as a type. */
public class GridBotItem {
}
