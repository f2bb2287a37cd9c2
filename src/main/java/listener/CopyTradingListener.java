package listener;

import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopierInfoItem;

/** What a copy-trading screen hands to its host: opening the trading screen on a copier's account. */
public interface CopyTradingListener {
    void onTradeRequested(CTSGCopierInfoItem copier);
}
