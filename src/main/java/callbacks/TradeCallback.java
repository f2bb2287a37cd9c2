package callbacks;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoItem;

/**
 * Events of the private account streams: balances, positions, order changes and the connection
 * state of each trading mode.
 */
public interface TradeCallback {
    void onBalanceUpdated(KTMarketBalanceItem balance);

    void onPositionUpdated(KTPositionInfoItem position);

    void onModeChanged(String mode, boolean connected);

    void onOrderPending(KTOrderDetailItem order);

    void onOrderOpen(KTOrderDetailItem order);

    void onOrderFilled(KTOrderDetailItem order);

    void onOrderDetail(KTOrderDetailItem order);

    void onOrderExpired(KTOrderDetailItem order);
}
