package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

/** How a signal copier sizes each trade: a fixed fiat amount or a percentage of the balance. */
public enum CTSGCopierBalanceType {
    BALANCE_FIXED, BALANCE_PERC
}
