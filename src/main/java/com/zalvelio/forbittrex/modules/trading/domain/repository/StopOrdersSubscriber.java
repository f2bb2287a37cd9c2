/*
 * Builds OpenOrderResponse rows from the stop-order response that SpotOpenOrdersSubscriber
 * requested, and adds them to the list that subscriber already filled with regular orders. Either
 * outcome ends the fetch: onNext merges the rows first, while onError skips them. Both then sort
 * whatever the list holds and emit it once with a completion, so a failed stop-order request still
 * delivers the regular orders. Upstream completion is ignored.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOpenOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderDetailResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import rx.Subscriber;

/**
 * Second stage after SpotOpenOrdersSubscriber. It appends stop orders to the list of open orders,
 * sorts it, and emits to the original subscriber with a null error.
 */
class StopOrdersSubscriber extends Subscriber {
    final ArrayList val$orders;
    /**
     * The first-stage subscriber, which supplies the downstream subscriber and trading mode and,
     * through its creator, the repository.
     */
    final SpotOpenOrdersSubscriber this$1;

    StopOrdersSubscriber(SpotOpenOrdersSubscriber openOrdersSubscriber, ArrayList arrayList) {
        this.this$1 = openOrdersSubscriber;
        this.val$orders = arrayList;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        // Sorting is skipped for a null or empty list, which is emitted as it is.
        if (this.val$orders != null && !this.val$orders.isEmpty()) {
            Collections.sort(this.val$orders, this.this$1.this$0.repository.new OpenOrderComparator());
        }
        this.this$1.val$subscriber.onNext(new Pair(this.val$orders, null));
        this.this$1.val$subscriber.onCompleted();
    }

    @Override
    public void onNext(Object object) {
        handleStopOrders((KUCOpenOrdersResponse) object);
    }

    public void handleStopOrders(KUCOpenOrdersResponse kUCOpenOrdersResponse) {
        // A null response, data or item list adds nothing, but the regular orders are still
        // emitted below.
        if (kUCOpenOrdersResponse != null && kUCOpenOrdersResponse.getData() != null && kUCOpenOrdersResponse.getData().getItems() != null) {
            Iterator it = kUCOpenOrdersResponse.getData().getItems().iterator();
            while (it.hasNext()) {
                KUCOrderDetailResponse.OrderDetailResponseObject orderDetailResponseObject = (KUCOrderDetailResponse.OrderDetailResponseObject) it.next();
                OpenOrderResponse openOrderResponse = new OpenOrderResponse();
                // Ids and client ids get a "STOP" prefix, e.g. id abc becomes STOPabc, which sets
                // these rows apart from the regular orders in the merged list.
                openOrderResponse.setOrderUuid("STOP" + orderDetailResponseObject.getId());
                openOrderResponse.setClientOrderId("STOP" + orderDetailResponseObject.getClientOid());
                String symbol = orderDetailResponseObject.getSymbol();
                String stopSign = "";
                String[] split;
                String exchange;
                String tradingMarket;
                if (symbol != null && (split = symbol.split("-")).length == 2) {
                    exchange = split[0];
                    tradingMarket = split[1];
                } else {
                    tradingMarket = "";
                    exchange = "";
                }
                openOrderResponse.setInfoItem(this.this$1.this$0.repository.getExchangeInfo(orderDetailResponseObject.getSymbol(), this.this$1.val$tradingMode));
                openOrderResponse.setExchange(exchange.toUpperCase());
                openOrderResponse.setTradingMarket(tradingMarket.toUpperCase());
                openOrderResponse.setSymbol(orderDetailResponseObject.getSymbol());
                openOrderResponse.setOrderType(orderDetailResponseObject.getType());
                openOrderResponse.setCancelInitiated(orderDetailResponseObject.isCancelExist());
                // A missing or empty stop price or price counts as 0; non-empty text that fails to
                // parse throws, since there is no try here.
                double stopPrice = (orderDetailResponseObject.getStopPrice() == null || orderDetailResponseObject.getStopPrice().isEmpty()) ? 0.0d : Double.valueOf(orderDetailResponseObject.getStopPrice());
                double price = (orderDetailResponseObject.getPrice() == null || orderDetailResponseObject.getPrice().isEmpty()) ? 0.0d : Double.valueOf(orderDetailResponseObject.getPrice());
                // The limit keeps the listed price from before the stop-price fallback below,
                // which only feeds the quantity.
                openOrderResponse.setLimit(price);
                double quantity;
                if (orderDetailResponseObject.getSize() != null && !orderDetailResponseObject.getSize().isEmpty()) {
                    quantity = Double.valueOf(orderDetailResponseObject.getSize());
                } else {
                    double funds = (orderDetailResponseObject.getFunds() == null || orderDetailResponseObject.getFunds().isEmpty()) ? 0.0d : Double.valueOf(orderDetailResponseObject.getFunds());
                    if (!(price > 0.0d)) {
                        price = stopPrice;
                    }
                    // Orders placed by funds get their quantity derived from the price
                    if (price > 0.0d && funds > 0.0d) {
                        quantity = funds / price;
                        openOrderResponse.setCustomTotal(true);
                        openOrderResponse.setCustomTotalMarket(tradingMarket);
                        openOrderResponse.setCustomTotalValue(funds);
                    } else {
                        quantity = 0.0d;
                    }
                }
                openOrderResponse.setQuantity(quantity);
                // Remaining equals quantity, since no dealt size is read for stop orders.
                openOrderResponse.setQuantityRemaining(quantity);
                // Only a positive stop price sets a type and sign. The stop kind defaults to loss:
                // loss gives <=, entry gives >=, and any other kind gives no sign. The type is
                // STOP_LOSS for market orders and STOP_LOSS_LIMIT otherwise, for entry stops too.
                if (stopPrice > 0.0d) {
                    String str2 = orderDetailResponseObject.getStop() != null ? orderDetailResponseObject.getStop() : "loss";
                    boolean isMarket = orderDetailResponseObject.getType() != null && orderDetailResponseObject.getType().equalsIgnoreCase("market");
                    if (str2.equalsIgnoreCase("loss")) {
                        stopSign = "<=";
                    } else if (str2.equalsIgnoreCase("entry")) {
                        stopSign = ">=";
                    }
                    openOrderResponse.setType(isMarket ? "STOP_LOSS" : "STOP_LOSS_LIMIT");
                }
                openOrderResponse.setStopPrice(stopPrice);
                openOrderResponse.setStopSign(stopSign);
                try {
                    // Creation time is handled as for regular orders: milliseconds truncated to a
                    // long, with a parse failure leaving the opened time unset.
                    Date date = new Date((long) Double.valueOf(orderDetailResponseObject.getCreatedAt()).doubleValue());
                    openOrderResponse.setOpened(OrdersRepository.getIsoFormat(this.this$1.this$0.repository).format(date));
                    openOrderResponse.setCreationTS(date.getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                openOrderResponse.setTradingMode(this.this$1.val$tradingMode);
                this.val$orders.add(openOrderResponse);
            }
        }
        // Sorting happens only after both lists are merged, so regular and stop orders are ordered
        // together.
        if (this.val$orders != null && !this.val$orders.isEmpty()) {
            Collections.sort(this.val$orders, this.this$1.this$0.repository.new OpenOrderComparator());
        }
        this.this$1.val$subscriber.onNext(new Pair(this.val$orders, null));
        this.this$1.val$subscriber.onCompleted();
    }
}
