package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

/** The leverage a master copier trades with: a fixed one, the master's, or the account's current one. */
public enum CTMECopierLeverageType {
    LEVERAGE_FIXED, LEVERAGE_MASTER, LEVERAGE_CURRENT
}
