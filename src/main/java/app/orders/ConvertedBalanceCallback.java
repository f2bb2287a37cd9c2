/*
 * Prices every balance of a converter's response against market summaries, writes per-balance and
 * total values in place, then hands the response to the converter's callback. It runs after
 * ExchangeBalanceConverter has loaded currencies and requested the summaries, and finds prices
 * with BalanceHistoryManager.findMarketPair relative to the response's total currency. A base rate
 * turns total-currency values into the user's fiat. Totals are then computed according to the
 * response class. The error argument is not read, and a null summary list returns the response
 * unchanged.
 */
package app.orders;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.VirtualBalanceResponse;

import app.response.MarketItemsCallback;

import java.util.ArrayList;

import app.util.FormatUtils;
import app.util.MarketStatsStore;

class ConvertedBalanceCallback implements MarketItemsCallback {

    /**
     * Gives access to the manager, the response being priced, the account type and the final
     * callback.
     */
    final ExchangeBalanceConverter converter;

    ConvertedBalanceCallback(ExchangeBalanceConverter converter) {
        this.converter = converter;
    }

    @Override
    public void onResult(final ArrayList<MarketSummaryItem> items, GenericError error) {
        // Fiat rate of the user's currency from CurrenciesRepository.
        double btcRate = CurrenciesRepository.getInstance(converter.manager.getContext()).getFiatRate();
        if(items != null) {
            double btcUsdPrice = 0.0;
            double baseRate = 1.0;
            // The list belongs to the response, so every setter below changes the response
            // delivered at the end.
            ArrayList<CurrencyBalanceItem> balances = converter.response.getBalances();
            if (balances != null) {

                // Reference pair: the total currency against USDT when it is BTC, otherwise
                // against BTC; its last price becomes btcUsdPrice.
                String base = converter.response.getWalletTotalCurrency();
                String tertiary = base.equalsIgnoreCase("BTC") ? "USDT" : "BTC";
                String instrument = converter.response.getTotalInstrumentId();

                Pair<MarketSummaryItem, Boolean> basePair = converter.manager.findMarketPair(items, base, tertiary, instrument);
                MarketSummaryItem baseModel = basePair.first;
                if (baseModel != null) {
                    btcUsdPrice = baseModel.getLast();
                }

                // Base rate: the reference price times the fiat rate for a BTC total, the fiat
                // rate for a fiat total, otherwise 1. Example: BTC total, reference last 30000 and
                // fiat rate 0.9 give 27000, so 0.5 of the total currency is worth 13500 in fiat.
                if (base.equalsIgnoreCase("BTC")) {
                    baseRate = btcUsdPrice * btcRate;
                } else if (FormatUtils.isFiatCurrency(base)) {
                    baseRate = btcRate;
                } else {
                    baseRate = 1.00;
                }
                // Branch order matters: fiat coins first, then coins with a trading market, then
                // the total currency itself, then BUSD under a USDT total, then any other coin.
                for (CurrencyBalanceItem balance : balances) {
                    String currency = balance.getCurrency();
                    // Fiat balances keep their amount
                    if (FormatUtils.isFiatCurrency(balance.getCurrency())) {
                        balance.setBalanceFiat(balance.getBalance());
                        double balanceCrypto;
                        // Crypto value by total currency: the amount itself for USDT, the amount
                        // divided by MarketStatsStore's BTC price for BTC, otherwise 0. Example:
                        // 300 with a BTC price of 30000 gives 0.01.
                        if (base.equalsIgnoreCase("USDT")) {
                            balanceCrypto = balance.getBalance();
                        } else if (base.equalsIgnoreCase("BTC")) {
                            balanceCrypto = FormatUtils.divideScaled(balance.getBalance(), MarketStatsStore.getBtcPrice());
                        } else {
                            balanceCrypto = 0.00;
                        }
                        balance.setBalanceCrypto(balanceCrypto);
                        balance.setBaseCurrencyHoldings(balance.getBalance());
                        // Fiat balances get last and priceFiat of 1 and no price change; the fiat
                        // rate is not applied to them.
                        balance.setLast(1);
                        balance.setPriceFiat(1);
                        balance.setPriceIncrement(0);
                    } else if (balance.isWithTradingMarket()) {
                        String pivot = balance.getTradingMarket();
                        double increment = 0;
                        double last = 0;
                        double totalFiat = 0;
                        double totalCrypto = 0;
                        // BTC-based coins price through the pair's last times the fiat rate;
                        // inverse ones take the balance as already quoted, so only the fiat rate
                        // applies. totalCrypto is not increased in this branch.
                        if(balance.isBTCBased()) {
                            Pair<MarketSummaryItem, Boolean> pair = converter.manager.findMarketPair(items, base, currency, balance.getInstrumentId());
                            if (pair != null && pair.first != null) {
                                MarketSummaryItem model = pair.first;
                                balance.setPriceFiat(model.getLast() * btcRate);
                                if(!balance.isInverse()) {
                                    totalFiat += balance.getBalance() * model.getLast() * btcRate;
                                }
                                else {
                                    totalFiat += balance.getBalance() * btcRate;
                                }
                                // Inverse balances divide by the reference price when it is
                                // positive; a coin equal to the total currency keeps its own
                                // amount; otherwise baseCurrencyHoldings is left as it was.
                                if (balance.isInverse()) {
                                    if (btcUsdPrice > 0) {
                                        balance.setBaseCurrencyHoldings(balance.getBalance() / btcUsdPrice);
                                    }
                                }
                                else if(base.equalsIgnoreCase(balance.getCurrency())) {
                                    balance.setBaseCurrencyHoldings(balance.getBalance());
                                }
                                increment = model.getPriceIncrement();
                                last = model.getLast();
                            }
                        }
                        else if(currency.equalsIgnoreCase(base)) {
                            balance.setPriceFiat(baseRate);
                            totalFiat += balance.getBalance() * baseRate;
                            totalCrypto += balance.getBalance();
                            increment = baseModel != null ? baseModel.getPriceIncrement() : 0;
                            last = baseModel != null ? baseModel.getLast() : 0;
                        }
                        else {
                            // Other coins: inverted pairs divide by last, direct ones multiply.
                            // Example: balance 2, last 0.05, baseRate 27000, direct: priceFiat
                            // 1350, crypto 0.1, fiat 2700.
                            Pair<MarketSummaryItem, Boolean> pair = converter.manager.findMarketPair(items, base, currency, balance.getInstrumentId());
                            if(pair != null) {
                                MarketSummaryItem model = pair.first;
                                boolean inversed = pair.second;
                                if(model != null) {
                                    last = model.getLast();
                                }
                                double priceFiat;
                                if(inversed) {
                                    priceFiat = baseRate / last;
                                    totalCrypto += balance.getBalance() / last;
                                }
                                else {
                                    priceFiat = baseRate * last;
                                    totalCrypto += balance.getBalance() * last;
                                }
                                balance.setPriceFiat(priceFiat);
                                totalFiat += balance.getBalance() * priceFiat;
                                if(model != null) {
                                    increment = model.getPriceIncrement();
                                }
                            }
                        }

                        // The trading market balance adds its own value
                        if(pivot.equalsIgnoreCase(base)) {
                            // Example: trading-market balance 100 with baseRate 0.9 adds 90 to
                            // fiat and 100 to crypto.
                            totalFiat += balance.getTradingMarketBalance() * baseRate;
                            totalCrypto += balance.getTradingMarketBalance();
                        }
                        else {
                            // The trading market is priced through its own pair like a coin; when
                            // no pair is found the flag is false and the value 0, so nothing is
                            // added.
                            Pair<MarketSummaryItem, Boolean> pair = converter.manager.findMarketPair(items, base, pivot, balance.getInstrumentId());
                            MarketSummaryItem model2 = pair.first;
                            boolean inversed = pair.second;
                            double value = 0;
                            if(model2 != null) {
                                value = model2.getLast();
                            }
                            double pivotRate;
                            if(inversed) {
                                pivotRate = baseRate / value;
                                totalCrypto += balance.getTradingMarketBalance() / value;
                            }
                            else {
                                pivotRate = baseRate * value;
                                totalCrypto += balance.getTradingMarketBalance() * value;
                            }
                            totalFiat += balance.getTradingMarketBalance() * pivotRate;
                        }

                        // Both totals replace any earlier balance values; last and price change
                        // come from the coin's pair, not the trading market's.
                        balance.setBalanceFiat(totalFiat);
                        balance.setBalanceCrypto(totalCrypto);

                        balance.setLast(last);
                        balance.setPriceIncrement(increment);
                    } else if (currency.equalsIgnoreCase(base)) {
                        balance.setPriceFiat(baseRate);
                        balance.setBalanceFiat(balance.getBalance() * baseRate);
                        balance.setBalanceCrypto(balance.getBalance());
                        balance.setPriceIncrement(baseModel != null ? baseModel.getPriceIncrement() : 0.00);

                        if (balance.getBorrowed() > 0) {
                            balance.setBorrowedFiat(balance.getBorrowed() * baseRate);
                            balance.setBorrowedCrypto(balance.getBorrowed());
                        }
                    } else if (base.equalsIgnoreCase("USDT") && currency.equalsIgnoreCase("BUSD")) {
                        balance.setPriceFiat(baseRate);
                        balance.setBalanceFiat(balance.getBalance() * baseRate);
                        balance.setBalanceCrypto(balance.getBalance());
                        balance.setPriceIncrement(baseModel != null ? baseModel.getPriceIncrement() : 0.00);

                        if (balance.getBorrowed() > 0) {
                            balance.setBorrowedFiat(balance.getBorrowed() * baseRate);
                            balance.setBorrowedCrypto(balance.getBorrowed());
                        }
                    } else {
                        try {
                            Pair<MarketSummaryItem, Boolean> pair = converter.manager.findMarketPair(items, base, balance.getCurrency(), balance.getInstrumentId());
                            MarketSummaryItem model = pair.first;
                            boolean inverted = pair.second;
                            double lastValue = 0;

                            if (model != null) {
                                lastValue = model.getLast();
                                if(model.isWithNotMainTradingMarket()) {
                                    balance.setWithNotMainTradingMarket(true);
                                    balance.setTradingMarket(model.getTradingMarket());
                                }
                            }
                            double priceFiat;
                            double priceCrypto;
                            // Rate choice: BTC-based coins multiply by last, divided by the
                            // reference price when their price is in fiat; inverted pairs divide
                            // by last; direct pairs multiply. Example, inverted: balance 600, last
                            // 30000 and baseRate 1 give crypto 0.02 and priceFiat 1/30000.
                            if (balance.isBTCBased()) {
                                lastValue = model.getLast();
                                priceCrypto = (balance.getBalance() * lastValue) + 0.00;
                                if (balance.isPriceIsFiat()) {
                                    priceCrypto = btcUsdPrice > 0 ? priceCrypto / btcUsdPrice : 0.00;
                                }
                                priceFiat = lastValue * btcRate;
                            } else if (inverted) {
                                priceFiat = baseRate / lastValue;
                                priceCrypto = balance.getBalance() / lastValue;
                                if(balance.getBorrowed() > 0) {
                                    double borrowedFiat = balance.getBorrowed() * baseRate / lastValue;
                                    balance.setBorrowedFiat(borrowedFiat);
                                    double borrowedCrypto = balance.getBorrowed() / lastValue;
                                    balance.setBorrowedCrypto(borrowedCrypto);
                                }
                            } else {
                                priceFiat = baseRate * lastValue;
                                priceCrypto = balance.getBalance() * lastValue;
                                if(balance.getBorrowed() > 0) {
                                    double borrowedFiat = balance.getBorrowed() * baseRate * lastValue;
                                    balance.setBorrowedFiat(borrowedFiat);
                                    double borrowedCrypto = balance.getBorrowed() * lastValue;
                                    balance.setBorrowedCrypto(borrowedCrypto);
                                }
                            }

                            converter.accountType.equalsIgnoreCase("FUT_COIN_M");
                            // A trading market replaces the fiat price with CurrenciesRepository's
                            // rate of that market against BTC, times last.
                            if(balance.isWithTradingMarket()) {
                                priceFiat = CurrenciesRepository.getInstance(converter.manager.getContext()).getRate(balance.getTradingMarket(), "BTC") * lastValue;
                                priceCrypto = balance.getBalance() * lastValue;
                            }

                            // Coins found only through a fallback pair convert once more: inverse
                            // futures use 1/last with the USDT rate and divide by the reference
                            // price; others multiply or divide by the trading market's own last,
                            // or get 0 crypto without that pair.
                            if (balance.isWithNotMainTradingMarket()) {

                                if(model != null && model.isInverseFutures()) {
                                    double inversePrice = FormatUtils.divideScaled(1.0, model.getLast());
                                    priceFiat = CurrenciesRepository.getInstance(converter.manager.getContext()).getRate("USDT","") * inversePrice;
                                    if(baseModel != null) {
                                        priceCrypto = FormatUtils.divideScaled(inversePrice * balance.getBalance(), baseModel.getLast());
                                    }
                                }
                                else {
                                    priceFiat = CurrenciesRepository.getInstance(converter.manager.getContext()).getRate(balance.getTradingMarket(), "BTC") * lastValue;
                                    Pair<MarketSummaryItem, Boolean> pairTrading = converter.manager.findMarketPair(items, base, balance.getTradingMarket(), balance.getInstrumentId());
                                    MarketSummaryItem model2 = pairTrading.first;
                                    if (model2 != null) {
                                        if (pairTrading.second) {
                                            priceCrypto = balance.getBalance() * lastValue / model2.getLast();
                                        } else {
                                            priceCrypto = balance.getBalance() * lastValue * model2.getLast();
                                        }
                                    }
                                    else {
                                        priceCrypto = 0.00;
                                    }
                                }
                            }

                            // balanceFiat is the balance times the final priceFiat, while
                            // baseCurrencyHoldings below always uses the raw last, whichever
                            // branch ran.
                            balance.setBalanceFiat(balance.getBalance() * priceFiat);
                            balance.setPriceFiat(priceFiat);
                            balance.setBalanceCrypto(priceCrypto);
                            balance.setLast(lastValue);

                            balance.setBaseCurrencyHoldings(lastValue * balance.getBalance());

                            double valueIncrement = 0;
                            if (model != null) {
                                valueIncrement = model.getPriceIncrement();
                            }
                            balance.setPriceIncrement(valueIncrement);
                        }
                        catch(Exception e) {
                            // A balance that cannot be converted keeps the values set so far
                        }
                    }
                }
            }
            // Futures: the response's wallet, profit and margin figures are multiplied by
            // baseRate, and the totals are summed from the priced balances with BTC as total
            // currency. A balanceFiat equal to -1 is not added to the fiat sum.
            if (converter.response instanceof FuturesBalanceResponse) {
                FuturesBalanceResponse futuresResponse = (FuturesBalanceResponse) converter.response;
                futuresResponse.setTotalWalletBalance(futuresResponse.getTotalWalletBalance() * baseRate);
                futuresResponse.setTotalUnrealizedProfit(futuresResponse.getTotalUnrealizedProfit() * baseRate);
                futuresResponse.setTotalInitialMargin(futuresResponse.getTotalInitialMargin() * baseRate);
                futuresResponse.setTotalMaintMargin(futuresResponse.getTotalMaintMargin() * baseRate);
                futuresResponse.setTotalMarginBalance(futuresResponse.getTotalMarginBalance() * baseRate);
                futuresResponse.setTotalPositionInitialMargin(futuresResponse.getTotalPositionInitialMargin() * baseRate);
                double totalFiat = 0;
                double totalBTC = 0;
                if (balances != null) {
                    for (CurrencyBalanceItem balance : balances) {
                        if (balance != null) {
                            totalBTC += balance.getBalanceCrypto();
                            if (balance.getBalanceFiat() != -1) {
                                totalFiat += balance.getBalanceFiat();
                            }
                        }
                    }
                }
                converter.response.setWalletTotalCurrency("BTC");
                converter.response.setTotalValue(totalBTC);
                converter.response.setTotalFiatValue(totalFiat);
            }
            else if(converter.response instanceof MarginBalanceResponse) {
                // Margin keeps the response's own total value and only derives the fiat total from
                // it.
                double totalFiat = converter.response.getTotalValue() * baseRate;
                converter.response.setTotalFiatValue(totalFiat);
            }
            else if(converter.response instanceof ExchangeBalanceResponse) {
                // Exchange and virtual responses sum balanceCrypto and balanceFiat over all
                // balances, replacing the totals they had.
                if (balances != null) {
                    double totalBTC = 0;
                    double totalFiat = 0;
                    for (CurrencyBalanceItem balance : balances) {
                        totalBTC += balance.getBalanceCrypto();
                        totalFiat += balance.getBalanceFiat();
                    }
                    converter.response.setTotalValue(totalBTC);
                    converter.response.setTotalFiatValue(totalFiat);
                }
            }
            else if(converter.response instanceof VirtualBalanceResponse) {
                if (balances != null) {
                    double totalBTC = 0;
                    double totalFiat = 0;
                    for (CurrencyBalanceItem balance : balances) {
                        totalBTC += balance.getBalanceCrypto();
                        totalFiat += balance.getBalanceFiat();
                    }
                    converter.response.setTotalValue(totalBTC);
                    converter.response.setTotalFiatValue(totalFiat);
                }
            }
            if(converter.callback != null) {
                converter.callback.onResult(converter.response, null);
            }
        }
        else {
            // Without summaries the response goes back unchanged with a null error, and in this
            // branch pendingUpdates is set to 0 when a callback exists.
            if(converter.callback != null) {
                converter.callback.onResult(converter.response, null);
                converter.manager.setPendingUpdates(0);
            }
        }
    }

}
