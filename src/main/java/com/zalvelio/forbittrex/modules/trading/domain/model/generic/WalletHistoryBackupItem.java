package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * A saved copy of one wallet's balance history, which the user can restore.
 */
public class WalletHistoryBackupItem {
    private final String walletType;

    public WalletHistoryBackupItem(String walletType) {
        this.walletType = walletType;
    }

    public String getWalletType() {
        return walletType;
    }
}
