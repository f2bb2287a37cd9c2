package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

/** Where a signal copier's stop loss comes from: the channel's signal or the copier's own value. */
public enum CTSGCopierSLType {
    CHANNEL, CUSTOM
}
