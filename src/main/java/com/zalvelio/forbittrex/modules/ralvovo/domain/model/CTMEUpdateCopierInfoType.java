package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

/** The settings of a master copier an update request changes. */
public enum CTMEUpdateCopierInfoType {
    BALANCE_PERCENTAGE, ALIAS, FIAT_PER_TRADE, UPDATE_LEVERAGE, LEVERAGE_VALUE, MAX_LOSS_FIAT,
    MAX_LOSS_POSITION_FIAT, MAX_OPEN_FIAT, MAX_OPEN_POSITIONS, IS_VIRTUAL, CANCEL_UNFILLED_AT_CLOSE, COPY_ON_FILLED,
    PAUSED, COPY_SPOT_ENABLED, COPY_FUTURES_ENABLED
}
