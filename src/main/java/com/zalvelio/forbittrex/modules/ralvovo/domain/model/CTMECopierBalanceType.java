package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

/** How a master copier sizes each copied trade: a fixed amount, a percentage of its balance, or the master's percentage. */
public enum CTMECopierBalanceType {
    BALANCE_FIXED, BALANCE_PERC, BALANCE_MASTER
}
