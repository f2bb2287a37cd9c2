/*
 * Handles the USDC-margined perpetual contracts reply that ExchangeInfoSubscriber starts alongside
 * the USDT futures load. Each contract becomes an ExchangeInfoItem in FUT_USDC mode, stored
 * through applyExchangeInfo and indexed in the USDC symbols map. Contracts absent from the reply
 * are then pruned from the USDC exchange-info map, and fiat quote symbols are set. On success it
 * signals nothing to the caller's subscriber and leaves the connecting flag alone; only onError
 * reaches the caller, failing it and clearing the flag.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGExchangeInfoFuturesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.util.FormatUtils;
import settings.AppSettings;

import rx.Subscriber;

class FuturesUsdcInfoSubscriber extends Subscriber {
    /**
     * The parent spot subscriber, through which the repository and the caller's subscriber are
     * reached.
     */
    final ExchangeInfoSubscriber parent;

    FuturesUsdcInfoSubscriber(ExchangeInfoSubscriber parent) {
        this.parent = parent;
    }

    public void handleResponse(BTGExchangeInfoFuturesResponse response) {
        // A null reply or null data leaves the USDC maps untouched, and nothing is emitted.
        if (response != null && response.getData() != null) {
            // Refilled in place and pruned after, so contracts no longer listed are dropped and a
            // positions list parsed meanwhile still finds every listed contract.
            Set<String> listed = new HashSet<>();

            for (BTGExchangeInfoFuturesResponse.InfoFuturesResponseObject obj : response.getData()) {
                String symbol = obj.getSymbol();
                String market = obj.getMarket();
                ExchangeInfoItem item = new ExchangeInfoItem();
                String symbolKey = obj.getSymbolKey();

                item.setTradingMarket(obj.getSymbol());
                item.setMarket(obj.getMarket());
                // The fixed-decimals setting forces quantity decimals to 0, as in the USDT futures
                // step.
                if (AppSettings.getInstance(OrdersRepository.getAppContext(parent.onSubscribe.repository)).isDecimalsFixed()) {
                    item.setAllowedDecimals(0);
                } else {
                    item.setAllowedDecimals(obj.getAllowedDecimals());
                }
                item.setAllowedPriceDecimals(obj.getPricePrecision());
                item.setTickSize(Double.valueOf(obj.getTickSize()));
                item.setLotSize(Double.valueOf(obj.getLotSize()));
                item.setMinUnits(obj.getMinUnits());
                item.setMinTrade(obj.getMinUnits());
                item.setInverse(false);
                // The parsed contract size serves as the multiplier here and, as a string, as the
                // contract value below.
                item.setMultiplier(FormatUtils.parseDoubleSafe(obj.getContractSize()));
                item.setSymbol(symbolKey);
                item.setSettleCurrency(obj.getSymbol());
                item.setQuoteCurrency(obj.getSymbol());
                item.setBaseCurrency(obj.getMarket());
                item.setCoinIcon(market != null ? market.toLowerCase() : "");
                item.setMaxLeverage(FormatUtils.parseDoubleSafe(obj.getMaxLeverage()));
                item.setTakerFee(FormatUtils.parseDoubleSafe(obj.getTakerFee()));
                // Perpetual contracts carry expiry 0 and the perpetual tags.
                item.setExpireDate(0L);
                item.setMarketTag("(Perpetual)");
                item.setMarketShortTag("(Perp.)");
                item.setContractVal(String.valueOf(FormatUtils.parseDoubleSafe(obj.getContractSize())));
                item.setSymbol(symbolKey);

                // Display names swap XBT for BTC, so "XBTUSDC" shows as "BTCUSDC".
                String finalSymbol = symbol != null ? symbol.replace("XBT", "BTC") : symbol;
                String finalMarket = market != null ? market.replace("XBT", "BTC") : market;

                item.setPrettyTradingMarket(finalSymbol);
                item.setPrettyMarket(finalMarket);
                // This mode string, also passed to applyExchangeInfo, keeps these items apart from
                // the USDT futures items.
                item.setTradingMode("FUT_USDC");
                item.setCurrencyName(CurrenciesRepository.getInstance(OrdersRepository.getAppContext(parent.onSubscribe.repository)).getCurrencyName(market));
                item.setOrderTypes(new ArrayList<>());

                // All contracts are stored and listed without a tradable check.
                OrdersRepository.applyExchangeInfo(parent.onSubscribe.repository, symbolKey, item, "FUT_USDC");
                listed.add(symbolKey);
                if (FormatUtils.normalizeSymbol(symbolKey) != null) {
                    OrdersRepository.getFutUsdcSymbols(parent.onSubscribe.repository).put(FormatUtils.normalizeSymbol(symbolKey), symbolKey);
                }
            }
            // Pruning through the key set removes from the USDC map every contract not in this
            // reply.
            OrdersRepository.getExchangeInfoUsdcFutures(parent.onSubscribe.repository).keySet().retainAll(listed);

            Set<Map.Entry<String, ExchangeInfoItem>> items = OrdersRepository.getExchangeInfoUsdcFutures(parent.onSubscribe.repository).entrySet();
            for (Map.Entry<String, ExchangeInfoItem> entry : items) {
                ExchangeInfoItem item = entry.getValue();
                if (item.hasQuoteCurrency()) {
                    item.setFiatQuoteSymbol(item.getSymbol());
                } else {
                    // The fallback pairs the currency with USDC rather than USDT: if normalization
                    // yields "ETH", the key is "ETHUSDC". It is looked up in the USDC symbols map,
                    // and the result is null when absent.
                    String key = FormatUtils.normalizeSymbolCurrency(item.getQuoteCurrency()) + "USDC";
                    item.setFiatQuoteSymbol((String) OrdersRepository.getFutUsdcSymbols(parent.onSubscribe.repository).getOrDefault(key, null));
                }
            }
        }
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        // Only a failure here reaches the caller; it also clears the connecting flag even if the
        // USDT futures step is still pending.
        parent.subscriber.onError(throwable);
        parent.onSubscribe.repository.connecting = false;
    }

    @Override
    public void onNext(Object object) {
        handleResponse((BTGExchangeInfoFuturesResponse) object);
    }
}
