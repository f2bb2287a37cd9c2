package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

/** Where a signal copier's take-profit targets come from: the channel's signal or the copier's own list (1 to 9). */
public enum CTSGCopierTGType {
    CHANNEL, CUSTOM
}
