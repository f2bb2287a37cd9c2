/*
 * Consumes the spot symbols reply, rebuilds the repository's spot exchange-info map and then
 * chains the two futures loads. Each tradable entry becomes an ExchangeInfoItem, stored through
 * applyExchangeInfo and indexed in the spot-symbols map under its normalized key. After pruning
 * and setting fiat quote symbols, FuturesInfoSubscriber and FuturesUsdcInfoSubscriber are
 * subscribed with this object as parent, and they reach the repository and the caller's subscriber
 * through it. On success the caller is not completed here; FuturesInfoSubscriber does that. The
 * connecting flag is cleared on a null reply, on a final error, or downstream.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGExchangeInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import app.util.FormatUtils;
import app.util.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rx.Subscriber;

class ExchangeInfoSubscriber extends Subscriber {
    final ExchangeInfoOnSubscribe onSubscribe;
    final Subscriber subscriber;
    final boolean sandbox;

    ExchangeInfoSubscriber(ExchangeInfoOnSubscribe onSubscribe, Subscriber subscriber, boolean sandbox) {
        this.onSubscribe = onSubscribe;
        this.subscriber = subscriber;
        this.sandbox = sandbox;
    }

    public void handleResponse(BTGExchangeInfoResponse response) {
        if (response != null) {
            // A failed reply is only logged and recorded; processing then continues with its data.
            if (!response.isSuccess()) {
                String error = "";
                // Message and code are each appended only when non-empty; for example, msg "bad
                // request" and code "400" give "bad request (400)". Any exception while reading
                // them is swallowed so that logging cannot stop the parse.
                try {
                    if (FormatUtils.isNotEmpty(response.getMsg())) {
                        error = error + response.getMsg();
                    }
                    if (FormatUtils.isNotEmpty(response.getCode())) {
                        error = error + " (" + response.getCode() + ")";
                    }
                } catch (Exception e) {
                }
                Logger.log("PERFORM-TIME", "requestExchangeInfo error: " + error);
                Exception exc = new Exception("requestExchangeInfoError");
                FirebaseCrashlytics.getInstance().recordException(exc);
            }

            // Refilled in place and pruned after, so symbols no longer listed do not linger and a
            // market list parsed meanwhile still finds every listed symbol.
            Set<String> listed = new HashSet<>();

            for (BTGExchangeInfoResponse.InfoResponseObject obj : response.getData()) {
                String symbol = obj.getSymbol();
                String market = obj.getMarket();
                ExchangeInfoItem item = new ExchangeInfoItem();
                item.setTradingMarket(symbol);
                item.setMarket(market);
                item.setAllowedDecimals(obj.getAllowedDecimals());
                item.setAllowedPriceDecimals(obj.getPricePrecision());
                // Minimum units and minimum trade both take the same field from the reply.
                item.setMinUnits(obj.getMinUnits());
                item.setMinTrade(obj.getMinUnits());
                item.setTickSize(Double.valueOf(obj.getTickSize()));
                item.setLotSize(Double.valueOf(obj.getLotSize()));
                // Quote currency comes from the symbol field and base currency from the market
                // field, mirroring tradingMarket and market above.
                item.setQuoteCurrency(obj.getSymbol());
                item.setBaseCurrency(obj.getMarket());
                item.setCoinIcon(market != null ? market.toLowerCase() : "");

                String symbolKey = obj.getSymbolKey();
                item.setSymbol(symbolKey);

                // Display names swap XBT for BTC, so "XBTUSDT" shows as "BTCUSDT"; null values
                // stay null.
                String finalSymbol = symbol != null ? symbol.replace("XBT", "BTC") : symbol;
                String finalMarket = market != null ? market.replace("XBT", "BTC") : market;

                item.setPrettyTradingMarket(finalSymbol);
                item.setPrettyMarket(finalMarket);
                item.setTradingMode("EXCHANGE");
                item.setCurrencyName(CurrenciesRepository.getInstance(OrdersRepository.getAppContext(onSubscribe.repository)).getCurrencyName(market));

                // Only tradable entries are stored and added to listed, so an untradable symbol
                // already in the map is removed by the retainAll below.
                if (obj.isTradable()) {
                    String normalized = FormatUtils.normalizeSymbol(symbolKey);
                    if (normalized != null) {
                        OrdersRepository.getSpotSymbols(onSubscribe.repository).put(normalized, symbolKey);
                    }
                    OrdersRepository.applyExchangeInfo(onSubscribe.repository, symbolKey, item, "EXCHANGE");
                    listed.add(symbolKey);
                }
            }
            // retainAll on the key-set view deletes the map entries themselves, so no symbol
            // outside this reply's tradable set stays in the spot map.
            OrdersRepository.getSpotExchangeInfo(onSubscribe.repository).keySet().retainAll(listed);

            Set<Map.Entry<String, ExchangeInfoItem>> tickers = OrdersRepository.getSpotExchangeInfo(onSubscribe.repository).entrySet();
            for (Map.Entry<String, ExchangeInfoItem> entry : tickers) {
                ExchangeInfoItem item = entry.getValue();
                // Items with their own quote currency use their own symbol as the fiat reference.
                // Others look up their currency against USDT in the spot-symbols map: if
                // normalization yields "ETH", the key is "ETHUSDT". The result is null when that
                // pair is not indexed.
                if (item.hasQuoteCurrency()) {
                    item.setFiatQuoteSymbol(item.getSymbol());
                } else {
                    String key = FormatUtils.normalizeSymbolCurrency(item.getQuoteCurrency()) + "USDT";
                    if (key != null) {
                        item.setFiatQuoteSymbol((String) OrdersRepository.getSpotSymbols(onSubscribe.repository).get(key));
                    }
                }
            }

            // Both futures loads start only after the spot map is rebuilt. The sandbox flag picks
            // their endpoints, and the refresh flag is forwarded.
            String futuresUrl = sandbox ?
                    "https://api-sandbox-futures.kucoin.com/v1/exchangeInfo"
                    : "https://api.bitget.com/api/v2/mix/market/contracts?productType=usdt-futures";
            // This subscriber emits the spot map to the caller and completes it.
            OrdersRepository.fetchSocketObservable(onSubscribe.repository, futuresUrl, onSubscribe.refresh, "FUTURES")
                    .subscribe(new FuturesInfoSubscriber(this));

            String usdcUrl = sandbox ?
                    "https://api-sandbox-futures.kucoin.com/v1/exchangeInfo"
                    : "https://api.bitget.com/api/v2/mix/market/contracts?productType=usdc-futures";
            // On success the USDC load only fills its own maps, but its errors still reach the
            // caller.
            OrdersRepository.fetchSocketObservable(onSubscribe.repository, usdcUrl, onSubscribe.refresh, "FUT_USDC")
                    .subscribe(new FuturesUsdcInfoSubscriber(this));

        } else {
            // A null reply still emits the current spot map, paired with an empty GenericError,
            // then completes and clears the connecting flag.
            GenericError error = new GenericError();
            subscriber.onNext(new Pair<>(OrdersRepository.getSpotExchangeInfo(onSubscribe.repository), error));
            subscriber.onCompleted();
            onSubscribe.repository.connecting = false;
        }
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        // Retry once with the alternate source before reporting the error
        if (!OrdersRepository.isAltSourceUsed(onSubscribe.repository)) {
            // Setting the flag before re-entering fetchExchangeInfo is what limits this to one
            // retry: a second failure finds it set and takes the else branch.
            OrdersRepository.setUseAltSource(onSubscribe.repository, true);
            onSubscribe.fetchExchangeInfo(subscriber);
        } else {
            subscriber.onError(throwable);
            onSubscribe.repository.connecting = false;
        }
    }

    @Override
    public void onNext(Object obj) {
        // The cast relies on the upstream observable emitting BTGExchangeInfoResponse objects.
        handleResponse((BTGExchangeInfoResponse) obj);
    }
}
