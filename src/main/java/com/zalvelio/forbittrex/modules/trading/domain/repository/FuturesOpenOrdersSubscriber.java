/*
 * Handles the first of two futures requests. It converts regular open orders into
 * OpenOrderResponse items, then signs and sends a second request for stop orders, passing the
 * partly built list to FuturesStopOrdersSubscriber, which appends, sorts and emits. This class
 * emits to the downstream subscriber only on failure; the success result comes from the stop-order
 * subscriber. The market field holds the trading mode that OpenOrdersOnSubscribe passes in, and
 * symbol holds its symbol key, which may be empty.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOpenOrdersResponse;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

import network.NetworkMonitor;

class FuturesOpenOrdersSubscriber extends Subscriber<KUCFuturesOpenOrdersResponse> {
    final OpenOrdersOnSubscribe parent;
    final Subscriber subscriber;
    final String market;
    final String symbol;
    /**
     * The credentials are kept so the follow-up stop-order request can be signed with the same key
     * set.
     */
    final String apiSecret;
    final String apiKey;
    final String passphrase;

    FuturesOpenOrdersSubscriber(OpenOrdersOnSubscribe parent, Subscriber subscriber, String market, String symbol, String apiSecret, String apiKey,String passphrase) {
        this.parent = parent;
        this.subscriber = subscriber;
        this.market = market;
        this.symbol = symbol;
        this.apiSecret = apiSecret;
        this.apiKey = apiKey;
        this.passphrase = passphrase;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        final GenericError error = new GenericError();
        // Error messages are classified by the text of the JSON msg field, checked in order:
        // timestamp complaints, then credential complaints, then anything else.
        if(NetworkMonitor.getInstance(OrdersRepository.getAppContext(parent.repository)).isConnected() ) {
            if(throwable instanceof retrofit2.adapter.rxjava.HttpException){
                try {
                    retrofit2.adapter.rxjava.HttpException response = (retrofit2.adapter.rxjava.HttpException)throwable;
                    String msg = (new JSONObject(response.response().errorBody().string())).getString("msg");
                    if (msg != null) {
                        // A message naming KC-API-TIMESTAMP is shown as a data error tagged "
                        // (nonce)". The server time is resynchronised after emitting, so the next
                        // request's nonce comes from the refreshed clock.
                        if (msg.contains("KC-API-TIMESTAMP")) {
                            final GenericError err = new GenericError();
                            err.setMessage(OrdersRepository.getAppContext(parent.repository).getString(R.string.generic_data_error) + " (nonce)");
                            subscriber.onNext(new Pair<>(null, err));
                            subscriber.onCompleted();

                            parent.repository.syncServerTime();

                            return;
                        } else if(msg.contains("KC-API-KEY") || msg.contains("KC-API-SIGN") || msg.contains("KC-API-PASSPHRASE")) {
                            final GenericError err = new GenericError();
                            err.setMessage(OrdersRepository.getAppContext(parent.repository).getString(R.string.settings_invalid_api_keys_error));
                            subscriber.onNext(new Pair<>(null, err));
                            subscriber.onCompleted();

                            return;
                        }
                    }

                    // Any other HTTP error passes the exchange's text through unchanged. A body
                    // that fails to parse leaves the message unset.
                    error.setMessage(msg);
                } catch (Exception e) {

                }
            }
        } else {
            error.setMessage(OrdersRepository.getAppContext(parent.repository).getString(R.string.connection_error));
        }

        subscriber.onNext(new Pair<>(null, error));
        subscriber.onCompleted();

    }

    @Override
    public void onNext(KUCFuturesOpenOrdersResponse response) {
        handleResponse(response);
    }

    public void handleResponse(KUCFuturesOpenOrdersResponse response) {
        // A reply without a data object is an error. A reply with data but no items still goes on
        // to the stop-order request, starting from an empty list.
        if(response != null && response.getData() != null) {
            ArrayList<OpenOrderResponse> orders = new ArrayList<>();

            if(response.getData().getItems() != null) {
                ArrayList<KUCFuturesOpenOrdersResponse.OrdersResponseObject> orderResponses = response.getData().getItems();

                for (KUCFuturesOpenOrdersResponse.OrdersResponseObject orderResponse : orderResponses) {
                    OpenOrderResponse order = new OpenOrderResponse();

                    String orderSymbol = orderResponse.getSymbol();

                    // Orders whose symbol has no FUTURES exchange info are dropped, because the
                    // display symbol, the currencies and the inverse flag all come from that
                    // entry.
                    ExchangeInfoItem item = OrdersRepository.findExchangeInfo(parent.repository, orderSymbol, "FUTURES");
                    if (item != null) {
                        long expDate = item.getExpireDate();

                        String baseCurrency = item.getBaseCurrency();
                        String marketCurrency = item.getQuoteCurrency();

                        String symbol = parent.repository.formatSymbolWithDate(baseCurrency, marketCurrency, expDate);

                        // XBT is renamed BTC in the display symbol and both currencies. The raw
                        // exchange symbol set below keeps its original form, so later lookups
                        // still match.
                        symbol = symbol != null ? symbol.replace("XBT", "BTC") : null;
                        marketCurrency = marketCurrency != null ? marketCurrency.replace("XBT", "BTC") : null;
                        baseCurrency = baseCurrency != null ? baseCurrency.replace("XBT", "BTC") : null;

                        order.setExchange(symbol);
                        order.setTradingMarket(baseCurrency.toUpperCase());
                        order.setSymbol(orderSymbol);

                        order.setInfoItem(parent.repository.getExchangeInfo(orderSymbol, this.market));

                        order.setOrderUuid(orderResponse.getId());
                        order.setClientOrderId(orderResponse.getClientOid());

                        // The remaining quantity is size minus filled size; for example, 10
                        // ordered with 4 filled leaves 6. A non-numeric size, filled size or price
                        // throws out of this handler.
                        double quantity = Double.valueOf(orderResponse.getSize());
                        double filledQuantity = Double.valueOf(orderResponse.getFilledSize());
                        order.setQuantity(quantity);
                        order.setQuantityRemaining(quantity - filledQuantity);

                        double limit = Double.valueOf(orderResponse.getPrice());
                        order.setLimit(limit);

                        double total;
                        // For inverse contracts the total is quantity divided by price, labelled
                        // with the quote currency; for example, 100 at 50000 gives 0.002, and a
                        // zero price leaves the total at 0. Otherwise it is quantity times the
                        // converted price, and the label switches to the base currency.
                        if(item.isInverse()) {
                            total = 0d;
                            if(limit > 0)
                                total = quantity / limit;
                        } else {
                            total = quantity * parent.repository.convertAmount(limit, baseCurrency, marketCurrency, this.market);

                            marketCurrency = baseCurrency;
                        }

                        // Totals labelled USDT or USD are shown with 2 decimals; any other
                        // currency gets 6.
                        int maxDecimals = 6;
                        if (marketCurrency != null && (marketCurrency.equalsIgnoreCase("USDT") || marketCurrency.equalsIgnoreCase("USD")))
                            maxDecimals = 2;

                        order.setCustomTotal(true);
                        order.setCustomTotalValue(total);
                        order.setCustomTotalMarket(marketCurrency);
                        order.setCustomTotalMaxDecimals(maxDecimals);
                        order.setOrderType(orderResponse.getType());
                        order.setType(orderResponse.getSide());
                        order.setCancelInitiated(orderResponse.isCancelExist());

                        // A missing stop price leaves the order's default stop price, and regular
                        // orders always get an empty comparison sign.
                        if(orderResponse.getStopPrice() != null)
                            order.setStopPrice(Double.valueOf(orderResponse.getStopPrice()));
                        order.setStopSign("");

                        try {
                            // createdAt is parsed as milliseconds through Double, so decimal or
                            // exponent forms are accepted as well. If parsing fails, the order is
                            // still added, just without an opened date or creation timestamp.
                            long timeStamp = Double.valueOf(orderResponse.getCreatedAt()).longValue();
                            Date date = new Date(timeStamp);
                            String dateString = OrdersRepository.getIsoFormat(parent.repository).format(date);
                            order.setOpened(dateString);
                            order.setCreationTS(timeStamp);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        order.setTradingMode(this.market);

                        orders.add(order);
                    }

                }
            }

            // stop orders are requested separately and merged into the same list
            String nonce = parent.repository.getServerTimestamp();

            // The window is 1000*60*60*24*7 = 604800000 ms, which fits in an int before widening,
            // so startAt is exactly one week before endAt.
            long millis = System.currentTimeMillis();
            long endAt = Long.valueOf(millis);
            long startAt = endAt - (1000 * 60 * 60 * 24 * 7 + 0); // last 7 days

            String queryString = "?startAt=" + String.valueOf(startAt) + "&endAt="+String.valueOf(endAt);
            // The symbol filter is added only when OpenOrdersOnSubscribe resolved a symbol key;
            // otherwise stop orders for every symbol are requested.
            if (symbol != null && !symbol.isEmpty()) {
                queryString += "&symbol=" + this.symbol;
            }

            // The signed string and the request URL share one queryString, so the startAt and
            // endAt values that are signed are the ones sent.
            String strToSign = nonce + "GET" + "/api/v1/stopOrders" + queryString;
            String signature = OrdersRepository.signRequest(strToSign, this.apiSecret);

            String fullUrl = "https://api.bitget.com/api/v2/mix/order/place-plan-order" + queryString;

            Observable<KUCFuturesOpenOrdersResponse> observable = parent.repository.selectApi(true).getKucoinFuturesOpenOrders(apiKey, signature, nonce, passphrase, fullUrl);
            if (observable != null) {
                // The list built so far is handed over rather than emitted. From this point
                // FuturesStopOrdersSubscriber must complete the downstream subscriber.
                observable.subscribe(new FuturesStopOrdersSubscriber(this, orders));
            }
        } else {
            // A reply with no data object ends the stream with a message-less error pair, and no
            // stop-order request is made.
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();

            return;
        }
    }
}
