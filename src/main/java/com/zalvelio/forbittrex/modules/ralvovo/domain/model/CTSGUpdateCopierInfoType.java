package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

/** Settings of a signal copier an update request changes; the server applies only the listed ones. */
public enum CTSGUpdateCopierInfoType {
    BALANCE_PERCENTAGE, MAX_OPEN_FIAT, FIAT_PER_TRADE, UPDATE_LEVERAGE, LEVERAGE_VALUE, DEFAULT_STOP_LOSS, MAX_TARGETS, MAX_OPEN_POSITIONS, MAX_DAILY_POSITIONS, MAX_LOSS_FIAT, MAX_LOSS_POSITION_FIAT, MAX_DAILY_INVEST_FIAT, CUSTOM_TARGETS, SPOT_ENABLED, FUTURES_ENABLED, SL_TO_BREAK_EVEN, FORCE_MIN_TRADE, CLOSE_OPPOSITE_SIGNAL
}
