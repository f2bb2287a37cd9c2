/*
 * Turns the exchange's futures positions response into OpenPositionResponse rows, or into an
 * error, for the subscriber that FuturesPositionsFetch was given. onNext joins each position with
 * the repository's exchange info for its symbol and product type and with a cached market summary,
 * then emits one pair of list and null error. onError maps the failure to a GenericError carrying
 * a localized message. Each path here that emits sends one pair and then completes; for a message
 * sent to translation, emitting is left to OrderResponseSubscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesPositionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGPositionDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

import network.NetworkMonitor;
import settings.AccountManager;
import translation.Translator;
import app.util.FormatUtils;

class PositionsSubscriber extends Subscriber {
    final Subscriber val$subscriber;
    final String val$productType;
    final FuturesPositionsFetch this$1;

    PositionsSubscriber(FuturesPositionsFetch this$1, Subscriber subscriber, String s) {
        this.this$1 = this$1;
        this.val$subscriber = subscriber;
        this.val$productType = s;
    }

    /**
     * Upstream completion is ignored; the downstream subscriber is completed only from
     * handlePositions or onError, right after their pair.
     */
    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        GenericError genericError = new GenericError();
        // When offline, the error becomes the connection-error text without the throwable being
        // inspected.
        if (NetworkMonitor.getInstance(OrdersRepository.getAppContext(this.this$1.this$0)).isConnected()) {
            if (throwable instanceof HttpException) {
                try {
                    HttpException httpException = (HttpException) throwable;
                    // The error body's "msg" field drives the choice. A missing body, non-JSON
                    // text or a missing "msg" key throws into the catch below.
                    String string = new JSONObject(httpException.response().errorBody().string()).getString("msg");
                    if (string != null) {
                        // Timestamp rejections are reported as a generic data error tagged "
                        // (nonce)". syncServerTime runs after completion so that a later request
                        // signs with a corrected server time.
                        if (string.contains("KC-API-TIMESTAMP")) {
                            genericError = new GenericError();
                            genericError.setMessage(OrdersRepository.getAppContext(this.this$1.this$0).getString(R.string.generic_data_error) + " (nonce)");
                            this.val$subscriber.onNext(new Pair(null, genericError));
                            this.val$subscriber.onCompleted();
                            this.this$1.this$0.syncServerTime();
                            return;
                        } else if (string.contains("KC-API-KEY") || string.contains("KC-API-SIGN") || string.contains("KC-API-PASSPHRASE")) {
                            genericError = new GenericError();
                            genericError.setMessage(OrdersRepository.getAppContext(this.this$1.this$0).getString(R.string.settings_invalid_api_keys_error));
                            this.val$subscriber.onNext(new Pair(null, genericError));
                            this.val$subscriber.onCompleted();
                            return;
                        }
                    }
                    // Any other message is translated from English into the account's language and
                    // passed to OrderResponseSubscriber; if the translator returns no observable,
                    // nothing is emitted from here.
                    String locale = AccountManager.getInstance(OrdersRepository.getAppContext(this.this$1.this$0)).getLanguageCode();
                    Observable translateError = Translator.getInstance(OrdersRepository.getAppContext(this.this$1.this$0)).translate(string, "en", locale);
                    if (translateError != null) {
                        translateError.subscribe(new OrderResponseSubscriber(this, string));
                    }
                } catch (Exception exception) {
                    // The message-less error created at the top is the one emitted here.
                    this.val$subscriber.onNext(new Pair(null, genericError));
                    this.val$subscriber.onCompleted();
                }
            } else {
                // A non-HTTP failure while connected yields a GenericError with no message.
                this.val$subscriber.onNext(new Pair(null, genericError));
                this.val$subscriber.onCompleted();
            }
        } else {
            genericError.setMessage(OrdersRepository.getAppContext(this.this$1.this$0).getString(R.string.connection_error));
            this.val$subscriber.onNext(new Pair(null, genericError));
            this.val$subscriber.onCompleted();
        }
    }

    @Override
    public void onNext(Object object) {
        handlePositions((BTGFuturesPositionsResponse) object);
    }

    public void handlePositions(BTGFuturesPositionsResponse bTGFuturesPositionsResponse) {
        // A null response or a null position list yields a GenericError pair; a response with an
        // empty list yields an empty list with a null error.
        if (bTGFuturesPositionsResponse != null && bTGFuturesPositionsResponse.getPositions() != null) {
            ArrayList arrayList = new ArrayList();
            Iterator it = bTGFuturesPositionsResponse.getPositions().iterator();
            while (it.hasNext()) {
                BTGPositionDetailResponse bTGPositionDetailResponse = (BTGPositionDetailResponse) it.next();
                // A parse failure anywhere in a position, such as a null or non-numeric amount
                // reaching Double.valueOf, is caught here and drops only that position from the
                // list.
                try {
                    OpenPositionResponse openPositionResponse = new OpenPositionResponse();
                    String symbol = bTGPositionDetailResponse.getSymbol();
                    ExchangeInfoItem findExchangeInfo = OrdersRepository.findExchangeInfo(this.this$1.this$0, symbol, this.val$productType);
                    // Positions whose symbol has no exchange info for this product type are left
                    // out.
                    if (findExchangeInfo != null) {
                        openPositionResponse.setInfoItem(findExchangeInfo);
                        long expireDate = findExchangeInfo.getExpireDate();
                        String tradingMarket = findExchangeInfo.getTradingMarket();
                        String market = findExchangeInfo.getMarket();
                        // The display name built from trading market, market and expiry is the
                        // value that setExchange receives below.
                        String formatSymbolWithDate = this.this$1.this$0.formatSymbolWithDate(tradingMarket, market, expireDate);
                        try {
                            // Show XBT tickers as BTC
                            if (market != null) {
                                market.replace("XBT", "BTC");
                            }
                            if (tradingMarket != null) {
                                tradingMarket = tradingMarket.replace("XBT", "BTC");
                            }
                            if (formatSymbolWithDate != null) {
                                formatSymbolWithDate = formatSymbolWithDate.replace("XBT", "BTC");
                            }
                            openPositionResponse.setTradingMarket(tradingMarket);
                            openPositionResponse.setExchange(formatSymbolWithDate);
                            openPositionResponse.setSymbol(symbol);
                            // Unrealized PL, margin size, total, average open price, mark price
                            // and realized profit all go through Double.valueOf, so any of them
                            // failing to parse drops the position.
                            double unrealizedPL = Double.valueOf(bTGPositionDetailResponse.getUnrealizedPL());
                            double marginSize = Double.valueOf(bTGPositionDetailResponse.getMarginSize());
                            double total = Double.valueOf(bTGPositionDetailResponse.getTotal());
                            double pnlValue = Double.valueOf(bTGPositionDetailResponse.getUnrealizedPL());
                            double openPriceAvg = Double.valueOf(bTGPositionDetailResponse.getOpenPriceAvg());
                            double markPrice = Double.valueOf(bTGPositionDetailResponse.getMarkPrice());
                            double achievedProfits = Double.valueOf(bTGPositionDetailResponse.getAchievedProfits());
                            // A hold side of "long", in any case, marks a buy; every other side,
                            // such as "short", is a sell.
                            openPositionResponse.setIsBuy("long".equalsIgnoreCase(bTGPositionDetailResponse.getHoldSide()));
                            // The side a refresh matches the rows by, with the symbol.
                            openPositionResponse.setPositionSide(bTGPositionDetailResponse.getHoldSide());
                            HashMap symbolMap = OrdersRepository.getSymbolMap(this.this$1.this$0);
                            MarketSummaryItem marketSummaryItem = null;
                            // The market summary is looked up by the exchange symbol first, then
                            // by base and quote joined in upper case, e.g. btc and usdt give
                            // BTCUSDT. With no map, no currencies or no match, last, bid and ask
                            // stay 0.
                            if (symbolMap != null && this.this$1.val$baseCurrency != null && this.this$1.val$quoteCurrency != null) {
                                String upperCase = this.this$1.val$baseCurrency.toUpperCase() + this.this$1.val$quoteCurrency.toUpperCase();
                                if (OrdersRepository.getSymbolMap(this.this$1.this$0).containsKey(symbol)) {
                                    marketSummaryItem = (MarketSummaryItem) OrdersRepository.getSymbolMap(this.this$1.this$0).get(symbol);
                                } else if (OrdersRepository.getSymbolMap(this.this$1.this$0).containsKey(upperCase)) {
                                    marketSummaryItem = (MarketSummaryItem) OrdersRepository.getSymbolMap(this.this$1.this$0).get(upperCase);
                                }
                            }
                            double last = marketSummaryItem != null ? marketSummaryItem.getLast() : 0.0d;
                            double bid = marketSummaryItem != null ? marketSummaryItem.getBid() : 0.0d;
                            double ask = marketSummaryItem != null ? marketSummaryItem.getAsk() : 0.0d;
                            openPositionResponse.setLastPrice(last);
                            openPositionResponse.setMBestBid(bid);
                            openPositionResponse.setMBestAsk(ask);
                            openPositionResponse.setUnrealisedPnl(unrealizedPL);
                            openPositionResponse.setLimit(openPriceAvg);
                            openPositionResponse.setPosMargin(marginSize);
                            openPositionResponse.setQuantity(total);
                            openPositionResponse.setPnlValue(pnlValue);
                            openPositionResponse.setMarkPrice(markPrice);
                            openPositionResponse.setRealisedPnl(achievedProfits);
                            // The rows show maintMargin / marginBalance as the margin ratio: the exchange's
                            // marginRatio over the position's margin.
                            openPositionResponse.setMarginBalance(marginSize);
                            // Worked example: a marginRatio of 0.04 with marginSize 150 gives
                            // maintMargin 6, and 6 / 150 gives back 0.04 in the rows.
                            openPositionResponse.setMaintMargin(FormatUtils.parseDoubleSafe(bTGPositionDetailResponse.getMarginRatio()) * marginSize);
                            // What can be removed: the margin above what the market's maximum
                            // leverage needs for the position at its open price.
                            double maxLeverage = findExchangeInfo.getMaxLeverage();
                            // Example: margin 150, open price 30000, total 0.1 and maximum
                            // leverage 25 need 30000 * 0.1 / 25 = 120, so 30 can be removed.
                            // Margin below what is needed gives 0, and so does a maximum leverage
                            // of 0 or less.
                            openPositionResponse.setMaxRemovable(maxLeverage > 0 ? Math.max(0.0d, marginSize - openPriceAvg * Math.abs(total) / maxLeverage) : 0.0d);
                            double posMargin = openPositionResponse.getPosMargin();
                            double unrealisedPnl = openPositionResponse.getUnrealisedPnl();
                            double roePcnt = 0.0d;
                            // Return on margin in percent, e.g. unrealized PL 15 on margin 150
                            // gives 10; with no positive margin it stays 0 rather than dividing by
                            // zero.
                            if (posMargin > 0.0d) {
                                roePcnt = (unrealisedPnl / posMargin) * 100.0d;
                            }
                            openPositionResponse.setUnrealisedRoePcnt(roePcnt);
                            // Auto margin counts as on only for the text "on", in any case.
                            openPositionResponse.setAutoDepositMargin("on".equalsIgnoreCase(bTGPositionDetailResponse.getAutoMargin()));
                            openPositionResponse.setMarginMarket(findExchangeInfo.getTradingMarket());
                            // Position value is the absolute quantity times the mark price, e.g.
                            // quantity -0.1 at mark 30000 gives 3000.
                            openPositionResponse.setValue(Math.abs(Math.abs(openPositionResponse.getQuantity()) * FormatUtils.parseDoubleSafe(bTGPositionDetailResponse.getMarkPrice())));
                            String valueOf4 = String.valueOf(bTGPositionDetailResponse.getLeverage());
                            if (!valueOf4.isEmpty()) {
                                openPositionResponse.setLeverage(valueOf4);
                            }
                            openPositionResponse.setLiquidationPrice(FormatUtils.parseDoubleSafe(bTGPositionDetailResponse.getLiquidationPrice()));
                            openPositionResponse.setIsIsolated(bTGPositionDetailResponse.isIsolated());
                            openPositionResponse.setIsHedge(bTGPositionDetailResponse.isHedgeMode());
                            // Only positions whose response reports a total are kept, and only
                            // those get their ROE recalculated and a close-position request built.
                            if (bTGPositionDetailResponse.hasTotal()) {
                                openPositionResponse.updateUnrealisedRoePcntCalc();
                                openPositionResponse.createClosePositionRequest();
                                arrayList.add(openPositionResponse);
                            }
                        } catch (Exception exception) {
                        }
                    }
                } catch (Exception exception2) {
                }
            }
            // The list is emitted even when every position was skipped, so an empty list means no
            // usable positions rather than an error.
            this.val$subscriber.onNext(new Pair(arrayList, null));
            this.val$subscriber.onCompleted();
            return;
        }
        this.val$subscriber.onNext(new Pair(null, new GenericError()));
        this.val$subscriber.onCompleted();
    }
}
