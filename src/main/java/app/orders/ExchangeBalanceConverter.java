/*
 * First step of applyConversion: it holds the manager, account type, response and callback, and
 * once currencies have loaded it asks the manager's service for market summaries of the account
 * type, handing itself to ConvertedBalanceCallback to price the response. The currency map and its
 * error are ignored, so summaries are requested even when loading failed.
 */
package app.orders;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse;

import app.response.GenericBalanceReceiver;
import app.response.TreeMapCallback;

import java.util.TreeMap;

class ExchangeBalanceConverter implements TreeMapCallback {

    final BalanceHistoryManager manager;
    final String accountType;
    final GenericBalanceResponse response;
    final GenericBalanceReceiver callback;

    ExchangeBalanceConverter(BalanceHistoryManager manager, String accountType, GenericBalanceResponse response, GenericBalanceReceiver callback) {
        this.manager = manager;
        this.accountType = accountType;
        this.response = response;
        this.callback = callback;
    }

    @Override
    public void onResult(TreeMap result, GenericError error) {
        manager.getService().fetchOpenOrdersInternal(accountType, true, true, false, new ConvertedBalanceCallback(this));
    }

}
