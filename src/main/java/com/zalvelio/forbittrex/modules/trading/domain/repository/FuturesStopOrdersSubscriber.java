/*
 * Converts stop orders from the second futures request into OpenOrderResponse items shaped like
 * regular ones. It adds a trigger label, an order type derived from stop direction, side and price
 * type, and a comparison sign for the stop price. Both onError and handleResponse emit the list
 * they were given, so a failed stop-order request still delivers the regular orders with no error
 * attached. The downstream subscriber, market and repository are all reached through the
 * FuturesOpenOrdersSubscriber that created this object.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOpenOrdersResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import rx.Subscriber;

/**
 * Finishes the chain started by FuturesOpenOrdersSubscriber. It appends stop orders to the shared
 * list, sorts it with OpenOrderComparator and emits it once.
 */
class FuturesStopOrdersSubscriber extends Subscriber<KUCFuturesOpenOrdersResponse> {
    final FuturesOpenOrdersSubscriber futuresSubscriber;
    /**
     * This list is shared with the creating subscriber and extended in place.
     */
    final ArrayList<OpenOrderResponse> orders;

    FuturesStopOrdersSubscriber(FuturesOpenOrdersSubscriber futuresSubscriber, ArrayList<OpenOrderResponse> orders) {
        this.futuresSubscriber = futuresSubscriber;
        this.orders = orders;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        // On a failed stop request the regular orders are still sorted and emitted as a success
        // pair, so the stop-order failure never reaches the caller.
        if(this.orders != null && !this.orders.isEmpty()) {
            Collections.sort(this.orders, futuresSubscriber.parent.repository.new OpenOrderComparator());
        }

        futuresSubscriber.subscriber.onNext(new Pair<>(this.orders, null));
        futuresSubscriber.subscriber.onCompleted();
    }

    @Override
    public void onNext(KUCFuturesOpenOrdersResponse response) {
        handleResponse(response);
    }

    public void handleResponse(KUCFuturesOpenOrdersResponse response) {
        // Missing data or items skip the conversion but still fall through to sorting and emitting
        // the existing list.
        if(response != null && response.getData() != null && response.getData().getItems() != null) {
            ArrayList<KUCFuturesOpenOrdersResponse.OrdersResponseObject> orderResponses = response.getData().getItems();

            for (KUCFuturesOpenOrdersResponse.OrdersResponseObject orderResponse : orderResponses) {
                OpenOrderResponse order = new OpenOrderResponse();

                String orderSymbol = orderResponse.getSymbol();

                // As with regular orders, stop orders without FUTURES exchange info are left out.
                ExchangeInfoItem item = OrdersRepository.findExchangeInfo(futuresSubscriber.parent.repository, orderSymbol, "FUTURES");
                if (item != null) {
                    long expDate = item.getExpireDate();

                    String baseCurrency = item.getBaseCurrency();
                    String marketCurrency = item.getQuoteCurrency();

                    String symbol = futuresSubscriber.parent.repository.formatSymbolWithDate(baseCurrency, marketCurrency, expDate);

                    symbol = symbol != null ? symbol.replace("XBT", "BTC") : null;
                    marketCurrency = marketCurrency != null ? marketCurrency.replace("XBT", "BTC") : null;
                    baseCurrency = baseCurrency != null ? baseCurrency.replace("XBT", "BTC") : null;

                    order.setExchange(symbol);
                    order.setTradingMarket(baseCurrency.toUpperCase());
                    order.setSymbol(orderResponse.getSymbol());

                    order.setInfoItem(futuresSubscriber.parent.repository.getExchangeInfo(orderSymbol, futuresSubscriber.market));

                    // prefix keeps stop order ids apart from regular order ids
                    order.setOrderUuid("STOP" + orderResponse.getId());
                    // The client id gets the same prefix; because this is string concatenation, a
                    // null client id becomes the text STOPnull.
                    order.setClientOrderId("STOP" + orderResponse.getClientOid());

                    double quantity = Double.valueOf(orderResponse.getSize());
                    order.setQuantity(quantity);
                    // Filled size is not read here, so the remaining quantity equals the full
                    // size.
                    order.setQuantityRemaining(quantity);

                    // When the price is absent the limit stays 0, and for inverse contracts that
                    // also makes the total 0.
                    double limit = 0d;
                    if(orderResponse.getPrice() != null)
                        limit = Double.valueOf(orderResponse.getPrice());
                    order.setLimit(limit);

                    String trigger = orderResponse.getStopPriceType();
                    // Trigger codes TP, MP and IP map to the last-price, mark-price and
                    // index-price titles; any other code leaves the trigger type unset.
                    if (trigger != null && !trigger.isEmpty()) {
                        if(trigger.equalsIgnoreCase("TP")) {
                            order.setTriggerType(OrdersRepository.getAppContext(futuresSubscriber.parent.repository).getString(R.string.trigger_type_last_title));
                        } else if(trigger.equalsIgnoreCase("MP")) {
                            order.setTriggerType(OrdersRepository.getAppContext(futuresSubscriber.parent.repository).getString(R.string.trigger_type_mark_title));
                        } else if(trigger.equalsIgnoreCase("IP")) {
                            order.setTriggerType(OrdersRepository.getAppContext(futuresSubscriber.parent.repository).getString(R.string.trigger_type_index_title));
                        }
                    }

                    double total;
                    // The total and its decimals follow the same rules as for regular orders:
                    // inverse contracts divide by price, while linear ones multiply by the
                    // converted price and are labelled with the base currency.
                    if(item.isInverse()) {
                        total = 0d;
                        if(limit > 0)
                            total = quantity / limit;
                    } else {
                        total = quantity * futuresSubscriber.parent.repository.convertAmount(limit, baseCurrency, marketCurrency, futuresSubscriber.market);

                        marketCurrency = baseCurrency;
                    }

                    int maxDecimals = 6;
                    if (marketCurrency != null && (marketCurrency.equalsIgnoreCase("USDT") || marketCurrency.equalsIgnoreCase("USD")))
                        maxDecimals = 2;

                    order.setCustomTotal(true);
                    order.setCustomTotalValue(total);
                    order.setCustomTotalMarket(marketCurrency);
                    order.setCustomTotalMaxDecimals(maxDecimals);
                    order.setType(orderResponse.getSide());
                    order.setCancelInitiated(orderResponse.isCancelExist());

                    double stopPrice = 0d;
                    String stopSign = "";
                    // A stop price that is missing, empty or not above 0 leaves the stop price at
                    // 0, the sign empty and the order type unset.
                    if(orderResponse.getStopPrice() != null && !orderResponse.getStopPrice().isEmpty()) {
                        stopPrice = Double.valueOf(orderResponse.getStopPrice());
                        if(stopPrice > 0) {
                            boolean buy = orderResponse.getSide().toLowerCase().contains("buy");
                            // A missing stop direction is treated as down.
                            String stop = orderResponse.getStop() != null ? orderResponse.getStop() : "down";

                            boolean isMarket = false;
                            if(orderResponse.getType() != null && orderResponse.getType().equalsIgnoreCase("market")) {
                                isMarket = true;
                            }

                            // The type flips with the side. For a down stop a buy is a take profit
                            // and a sell is a stop loss; for an up stop it is the reverse.
                            // Non-market orders get the _LIMIT variant. For example, a market sell
                            // with stop up becomes TAKE_PROFIT with sign >=.
                            String type = "";
                            if(stop.equalsIgnoreCase("down")) {
                                if(isMarket) {
                                    if(buy) {
                                        type = "TAKE_PROFIT";
                                    } else {
                                        type = "STOP_LOSS";
                                    }
                                } else {
                                    if(buy) {
                                        type = "TAKE_PROFIT_LIMIT";
                                    } else {
                                        type = "STOP_LOSS_LIMIT";
                                    }
                                }

                                stopSign = "<=";
                            } else if(stop.equalsIgnoreCase("up")) {
                                if(isMarket) {
                                    if(buy) {
                                        type = "STOP_LOSS";
                                    } else {
                                        type = "TAKE_PROFIT";
                                    }
                                } else {
                                    if(buy) {
                                        type = "STOP_LOSS_LIMIT";
                                    } else {
                                        type = "TAKE_PROFIT_LIMIT";
                                    }
                                }

                                stopSign = ">=";
                            }

                            // A direction other than up or down leaves the sign empty and sets the
                            // order type to an empty string.
                            order.setOrderType(type);
                        }
                    }
                    order.setStopPrice(stopPrice);
                    order.setStopSign(stopSign);

                    // If createdAt fails to parse, the stop order is still added, without an
                    // opened date.
                    try {
                        long timeStamp = Double.valueOf(orderResponse.getCreatedAt()).longValue();
                        Date date = new Date(timeStamp);
                        String dateString = OrdersRepository.getIsoFormat(futuresSubscriber.parent.repository).format(date);
                        order.setOpened(dateString);
                        order.setCreationTS(timeStamp);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    order.setTradingMode(futuresSubscriber.market);

                    orders.add(order);
                }
            }
        }

        // Sorting happens once, after both lists are merged, so regular and stop orders end up
        // interleaved in the repository's OpenOrderComparator order.
        if(this.orders != null && !this.orders.isEmpty()) {
            Collections.sort(this.orders, futuresSubscriber.parent.repository.new OpenOrderComparator());
        }

        // This is the only success emission of the two-request chain, and the downstream
        // subscriber is completed here rather than in onCompleted.
        futuresSubscriber.subscriber.onNext(new Pair<>(this.orders, null));
        futuresSubscriber.subscriber.onCompleted();
    }
}
