/*
 * Result callback that hands over a single WalletHistoryItem, not a list, together with a
 * GenericError.
 */
package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryItem;

public interface WalletHistoryCallback {
    void onResult(WalletHistoryItem walletHistoryItem, GenericError error);
}
