package app.trading.listener;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

/**
 * Declares abstract void exchange callbacks; only onExchangeInfoUpdated carries data, with the
 * same signature as TradeViewListener's method of that name.
 */
public interface ExchangeInfoListener {


    void onExchangeReady();
    void onExchangeError();

    void onExchangeRefresh();
    void onExchangeInfoUpdated(String exchangeName, String url, ExchangeInfoItem exchangeInfoItem);
    void onExchangeRemoved();
    void onExchangeSelected();
}
