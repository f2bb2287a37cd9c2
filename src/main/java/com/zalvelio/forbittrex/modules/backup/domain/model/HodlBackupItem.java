package com.zalvelio.forbittrex.modules.backup.domain.model;

/**
 * The online copy of the hodl items kept under one trading mode (the account key), which the user can restore.
 */
public class HodlBackupItem {
    private final String accountKey;

    public HodlBackupItem(String accountKey) {
        this.accountKey = accountKey;
    }

    public String getAccountKey() {
        return accountKey;
    }
}
