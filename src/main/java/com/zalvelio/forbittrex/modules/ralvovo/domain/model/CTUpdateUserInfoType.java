package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

/** The settings of a Bk user (the master or a copier) a configure sheet can change. */
public enum CTUpdateUserInfoType {
    ALIAS, COPY_SPOT_ENABLED, COPY_FUTURES_ENABLED, PAUSED, EMAIL, NOTES, CANCEL_UNFILLED_AT_CLOSE, COPY_ON_FILLED
}
