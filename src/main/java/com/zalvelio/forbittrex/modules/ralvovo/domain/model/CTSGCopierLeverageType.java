package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

/** Leverage a signal copier opens futures positions with: a fixed value, the master's, or the one the account has. */
public enum CTSGCopierLeverageType {
    LEVERAGE_FIXED, LEVERAGE_MASTER, LEVERAGE_CURRENT
}
