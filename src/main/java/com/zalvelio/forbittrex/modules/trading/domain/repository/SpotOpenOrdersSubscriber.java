/*
 * Handles the first of two requests for open spot or margin orders. onNext turns the regular open
 * orders into OpenOrderResponse rows, then signs and sends a stop-order request whose results
 * StopOrdersSubscriber adds to the same list before the downstream subscriber gets it. The key,
 * secret, passphrase, symbol and trading mode captured here are reused for that second request.
 * onError maps the failure to a GenericError pair with a completion, so a failed first request
 * sends no stop-order request.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOpenOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderDetailResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

import network.NetworkMonitor;

class SpotOpenOrdersSubscriber extends Subscriber {
    final Subscriber val$subscriber;
    final String val$tradingMode;
    final String val$symbol;
    final String val$secret;
    final String val$apiKey;
    final String val$passphrase;
    /**
     * The OpenOrdersOnSubscribe that created this subscriber; its repository supplies the context,
     * exchange info, date format, server time and API client.
     */
    final OpenOrdersOnSubscribe this$0;

    SpotOpenOrdersSubscriber(OpenOrdersOnSubscribe onSubscribe, Subscriber subscriber, String s, String s2, String s3, String s4, String s5) {
        this.this$0 = onSubscribe;
        this.val$subscriber = subscriber;
        this.val$tradingMode = s;
        this.val$symbol = s2;
        this.val$secret = s3;
        this.val$apiKey = s4;
        this.val$passphrase = s5;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        GenericError genericError = new GenericError();
        if (NetworkMonitor.getInstance(OrdersRepository.getAppContext(this.this$0.repository)).isConnected()) {
            if (throwable instanceof HttpException) {
                try {
                    HttpException httpException = (HttpException) throwable;
                    String string = new JSONObject(httpException.response().errorBody().string()).getString("msg");
                    if (string != null) {
                        // A timestamp complaint is reported as a generic data error marked "
                        // (nonce)", and the server time is resynced after completion. Key,
                        // signature or passphrase complaints give the invalid-keys text.
                        if (string.contains("KC-API-TIMESTAMP")) {
                            genericError = new GenericError();
                            genericError.setMessage(OrdersRepository.getAppContext(this.this$0.repository).getString(R.string.generic_data_error) + " (nonce)");
                            this.val$subscriber.onNext(new Pair(null, genericError));
                            this.val$subscriber.onCompleted();
                            this.this$0.repository.syncServerTime();
                            return;
                        } else if (string.contains("KC-API-KEY") || string.contains("KC-API-SIGN") || string.contains("KC-API-PASSPHRASE")) {
                            genericError = new GenericError();
                            genericError.setMessage(OrdersRepository.getAppContext(this.this$0.repository).getString(R.string.settings_invalid_api_keys_error));
                            this.val$subscriber.onNext(new Pair(null, genericError));
                            this.val$subscriber.onCompleted();
                            return;
                        }
                    }
                    // Other messages are shown as the exchange sent them. If the body can't be
                    // read or has no "msg" key, the catch leaves the error without a message, as
                    // does a non-HTTP failure.
                    genericError.setMessage(string);
                } catch (Exception exception) {
                }
            }
        } else {
            genericError.setMessage(OrdersRepository.getAppContext(this.this$0.repository).getString(R.string.connection_error));
        }
        // Every path that did not return early ends here with one error pair and one completion.
        this.val$subscriber.onNext(new Pair(null, genericError));
        this.val$subscriber.onCompleted();
    }

    @Override
    public void onNext(Object object) {
        handleOpenOrders((KUCOpenOrdersResponse) object);
    }

    public void handleOpenOrders(KUCOpenOrdersResponse kUCOpenOrdersResponse) {
        // A null response or null data gives a GenericError; data with no items still goes on to
        // the stop-order request, with an empty list.
        if (kUCOpenOrdersResponse != null && kUCOpenOrdersResponse.getData() != null) {
            ArrayList arrayList = new ArrayList();
            if (kUCOpenOrdersResponse.getData().getItems() != null) {
                Iterator it = kUCOpenOrdersResponse.getData().getItems().iterator();
                while (it.hasNext()) {
                    KUCOrderDetailResponse.OrderDetailResponseObject orderDetailResponseObject = (KUCOrderDetailResponse.OrderDetailResponseObject) it.next();
                    OpenOrderResponse openOrderResponse = new OpenOrderResponse();
                    openOrderResponse.setOrderUuid(orderDetailResponseObject.getId());
                    openOrderResponse.setClientOrderId(orderDetailResponseObject.getClientOid());
                    double quantity = Double.valueOf(orderDetailResponseObject.getSize());
                    // Remaining is size minus dealt size, e.g. size 2 with 0.5 dealt leaves 1.5.
                    // These values go through Double.valueOf outside any try, so a missing one
                    // throws out of this method.
                    double quantityRemaining = quantity - Double.valueOf(orderDetailResponseObject.getDealSize());
                    openOrderResponse.setQuantity(quantity);
                    openOrderResponse.setQuantityRemaining(quantityRemaining);
                    openOrderResponse.setLimit(Double.valueOf(orderDetailResponseObject.getPrice()));
                    String m = orderDetailResponseObject.getSymbol();
                    String[] split;
                    String str;
                    String tradingMarket;
                    // Symbols are split on "-" into base and quote, e.g. BTC-USDT gives BTC as the
                    // exchange field and USDT as the trading market; any other shape leaves both
                    // empty.
                    if (m != null && (split = m.split("-")).length == 2) {
                        str = split[0];
                        tradingMarket = split[1];
                    } else {
                        tradingMarket = "";
                        str = "";
                    }
                    openOrderResponse.setInfoItem(this.this$0.repository.getExchangeInfo(orderDetailResponseObject.getSymbol(), this.val$tradingMode));
                    openOrderResponse.setExchange(str.toUpperCase());
                    openOrderResponse.setTradingMarket(tradingMarket.toUpperCase());
                    openOrderResponse.setSymbol(orderDetailResponseObject.getSymbol());
                    openOrderResponse.setType(orderDetailResponseObject.getType());
                    openOrderResponse.setOrderType(orderDetailResponseObject.getType());
                    openOrderResponse.setCancelInitiated(orderDetailResponseObject.isCancelExist());
                    if (orderDetailResponseObject.getStopPrice() != null) {
                        openOrderResponse.setStopPrice(Double.valueOf(orderDetailResponseObject.getStopPrice()));
                    }
                    openOrderResponse.setStopSign("");
                    try {
                        // Creation time is read as a number of milliseconds and truncated to a
                        // long. If it fails to parse, the order is still listed, without opened
                        // text or creation timestamp.
                        Date date = new Date((long) Double.valueOf(orderDetailResponseObject.getCreatedAt()).doubleValue());
                        openOrderResponse.setOpened(OrdersRepository.getIsoFormat(this.this$0.repository).format(date));
                        openOrderResponse.setCreationTS(date.getTime());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    openOrderResponse.setTradingMode(this.val$tradingMode);
                    arrayList.add(openOrderResponse);
                }
            }
            // Stop orders are requested afterwards and merged into the same list
            String serverTimestamp = this.this$0.repository.getServerTimestamp();
            // Trading mode EXCHANGE, in any case, asks for TRADE stop orders and every other mode
            // asks for MARGIN_TRADE, e.g. EXCHANGE with symbol BTC-USDT gives
            // ?status=active&tradeType=TRADE&symbol=BTC-USDT.
            String string = "?status=active&tradeType=" + (this.val$tradingMode.equalsIgnoreCase("EXCHANGE") ? "TRADE" : "MARGIN_TRADE");
            if (this.val$symbol != null && !this.val$symbol.isEmpty()) {
                string = string + "&symbol=" + this.val$symbol;
            }
            // The signature covers timestamp, method, path and query, keyed with the captured
            // secret, and the same timestamp is sent with the request.
            String signRequest = OrdersRepository.signRequest(serverTimestamp + "GET/api/v1/stop-order" + string, this.val$secret);
            String url = "https://api.bitget.com/api/v2/stop-order" + string;
            // The client is picked again through selectApi(true) rather than reused from the first
            // request; if no observable is returned, the collected list is not emitted.
            Observable observable = this.this$0.repository.selectApi(true).getKucoinOpenOrders(this.val$apiKey, signRequest, serverTimestamp, this.val$passphrase, url);
            if (observable != null) {
                observable.subscribe(new StopOrdersSubscriber(this, arrayList));
            }
        } else {
            this.val$subscriber.onNext(new Pair(null, new GenericError()));
            this.val$subscriber.onCompleted();
        }
    }
}
