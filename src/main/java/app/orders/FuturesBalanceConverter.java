/*
 * First step of applyExchangeConversion: once currencies have loaded, successfully or not, it
 * requests market summaries for the account type with the second flag false and hands itself to
 * FuturesConvertedCallback, which prices the response from MarketStatsStore.
 */
package app.orders;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse;

import app.response.GenericBalanceReceiver;
import app.response.TreeMapCallback;

import java.util.TreeMap;

class FuturesBalanceConverter implements TreeMapCallback {

    final BalanceHistoryManager manager;
    final String accountType;
    final GenericBalanceResponse response;
    final GenericBalanceReceiver callback;

    FuturesBalanceConverter(BalanceHistoryManager manager, String accountType, GenericBalanceResponse response, GenericBalanceReceiver callback) {
        this.manager = manager;
        this.accountType = accountType;
        this.response = response;
        this.callback = callback;
    }

    @Override
    public void onResult(TreeMap result, GenericError error) {
        this.manager.getService().fetchOpenOrdersInternal(accountType, false, true, false, new FuturesConvertedCallback(this));
    }
}
