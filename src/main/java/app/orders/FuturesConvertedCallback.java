/*
 * Prices each balance of the converter's response from MarketStatsStore prices for the account
 * type, ignoring the market summaries and error it receives, then sets totals with BTC as total
 * currency. Each balance gets a fiat price, a fiat value, a BTC value and a price change, and a
 * positive trading-market balance adds its own value to the balance and to the totals.
 * pendingUpdates is reset and the callback is called on every path, even with a null response.
 */
package app.orders;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import app.response.MarketItemsCallback;

import java.util.ArrayList;

import app.util.ExchangeInfoStore;
import app.util.FormatUtils;
import app.util.MarketStatsStore;

class FuturesConvertedCallback implements MarketItemsCallback {

    final FuturesBalanceConverter converter;

    FuturesConvertedCallback(FuturesBalanceConverter converter) {
        this.converter = converter;
    }

    @Override
    public void onResult(ArrayList<MarketSummaryItem> items, GenericError error) {
        if(converter.response != null) {
            // Fiat rate of the user's currency; only the per-balance fiat fields use it.
            double btcRate = CurrenciesRepository.getInstance().getFiatRate();
            double totalFiat = 0.00;
            double totalBTC = 0.00;
            // Price of BTC for this account type; every BTC value below divides by it.
            double btcPrice = MarketStatsStore.getBtcPrice(converter.accountType, true);
            // If the base rate is 0 or below, balances are left as they are and the totals are
            // written as 0. For example, balance 2 at rate 150 with btcPrice 30000 gives 300 dollars
            // (balanceFiat is that in the user's fiat, the totals stay in dollars) and crypto 0.01.
            if(btcPrice > 0) {
                // The balance list is read from the response and cast; the loop needs it to be
                // non-null.
                for (CurrencyBalanceItem balance : (ArrayList<CurrencyBalanceItem>) converter.response.getBalances()) {
                    String currency = balance.getCurrency();
                    double price = MarketStatsStore.getPrice(currency, converter.accountType);
                    double fiatRate = FormatUtils.multiplyScaled(price, btcRate);
                    balance.setPriceFiat(fiatRate);
                    balance.setFiatRate(fiatRate);
                    double balanceFiat = FormatUtils.multiplyScaled(balance.getBalance(), price);
                    double balanceBTC = FormatUtils.divideScaled(balanceFiat, btcPrice);
                    balance.setBalanceFiat(FormatUtils.multiplyScaled(balanceFiat, btcRate));
                    balance.setBalanceCrypto(balanceBTC);

                    // The price change is set only when exchange info exists: 0 for fiat coins,
                    // the symbol's recorded change otherwise.
                    ExchangeInfoItem exchangeItem = ExchangeInfoStore.getExchangeInfo(currency, converter.accountType);
                    if(exchangeItem != null) {
                        if(FormatUtils.isFiatCurrency(currency)) {
                            balance.setPriceIncrement(0);
                        }
                        else {
                            balance.setPriceIncrement(MarketStatsStore.getPriceChange(exchangeItem.getSymbol(), converter.accountType));
                        }
                    }
                    totalFiat += balanceFiat;
                    totalBTC += balance.getBalanceCrypto();
                    // Example: trading-market balance 50 priced at 2 with btcPrice 30000 sets
                    // balanceFiatTrading to 100, adds 100 to totalFiat, and adds 100/30000 to the
                    // balance's crypto value and to totalBTC. balanceFiatTrading is not scaled by
                    // the fiat rate.
                    double futuresAmount = balance.getTradingMarketBalance();
                    if(futuresAmount > 0) {
                        double fiat2 = FormatUtils.multiplyScaled(futuresAmount, MarketStatsStore.getPrice(balance.getTradingMarket(), converter.accountType));
                        balance.setBalanceFiatTrading(fiat2);
                        double btc2 = FormatUtils.divideScaled(fiat2, btcPrice);
                        double total = balanceBTC + btc2;
                        balance.setBalanceCrypto(total);
                        totalBTC += btc2;
                        totalFiat += fiat2;
                    }
                }
            }
            converter.response.setTotalValue(totalBTC);
            converter.response.setTotalFiatValue(totalFiat);
            converter.response.setWalletTotalCurrency("BTC");
        }
        // Reset before the callback, whether or not the response was priced.
        converter.manager.setPendingUpdates(0);
        if(converter.callback != null) {
            converter.callback.onResult(converter.response, null);
        }
    }
}
