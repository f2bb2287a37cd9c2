/*
 * Builds, signs and sends one futures order that closes all or part of a position, once per
 * subscription, and hands the exchange's reply to ClosePositionOrderSubscriber. When RxJava calls
 * call, placeOrder first stops if the app settings mark the country as restricted, then picks the
 * trading mode and turns the request into a JSON body whose endpoint and fields depend on the
 * order type. It then signs the timestamp, method, path and body with the secret key and sends
 * them through the repository's API. Failures found before sending reach the downstream subscriber
 * as a Pair of null and a GenericError, followed by onCompleted.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import java.math.BigDecimal;
import java.math.RoundingMode;

import settings.AppSettings;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

/**
 * All inputs are fixed at construction, so every subscription to the same Observable sends the
 * same order with the same sequence passed into the client id.
 */
class ClosePositionOnSubscribe implements Observable.OnSubscribe {
    final OrdersRepository repository;
    final ClosePositionRequest request;
    final String accountId;
    /**
     * Combined with accountId and "FUTURES" by generateClientOrderId to form the clientOid.
     */
    final int sequence;
    /**
     * Used only to sign the request text; the passphrase below is passed to createBitgetOrder next
     * to the signature.
     */
    final String secretKey;
    final String passphrase;

    ClosePositionOnSubscribe(OrdersRepository repository, ClosePositionRequest request, String accountId,
                             int sequence, String secretKey, String passphrase) {
        this.repository = repository;
        this.request = request;
        this.accountId = accountId;
        this.sequence = sequence;
        this.secretKey = secretKey;
        this.passphrase = passphrase;
    }

    /**
     * Every early exit emits exactly one Pair and then completes the subscriber; the normal path
     * leaves both to ClosePositionOrderSubscriber.
     */
    public void placeOrder(Subscriber subscriber) {
        // Stops before any request is built; the message comes from the app's string resources.
        if (AppSettings.getInstance().isCountryRestricted()) {
            GenericError error = new GenericError();
            error.setMessage(OrdersRepository.getAppContext(repository).getString(R.string.trading_country_not_allowed));
            subscriber.onNext(new Pair<>(null, error));
            subscriber.onCompleted();
            return;
        }

        // The global trading mode applies unless the request carries an ExchangeInfoItem, whose
        // own mode then wins.
        String tradingMode = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).getTradingMode();
        ExchangeInfoItem infoItem = request.getInfoItem();
        if (infoItem != null) tradingMode = infoItem.getTradingMode();

        String symbol = request.getSymbol();
        String side = request.isBuy() ? "buy" : "sell";
        // Math.abs drops the sign, so a quantity of -0.5 is sent as size 0.5; the double is
        // widened to BigDecimal and cut to 10 decimals with HALF_DOWN before decimalFormat renders
        // it.
        String amount = repository.decimalFormat.format(new BigDecimal(Math.abs(request.getQuantity())).setScale(10, RoundingMode.HALF_DOWN));
        // Rendered for every type but put in the body only for the limit variants; it is also
        // handed to the order subscriber.
        String price = repository.decimalFormat.format(new BigDecimal(request.getLimit()).setScale(10, RoundingMode.HALF_DOWN));
        String type = request.getOrderType();
        String cliId = repository.generateClientOrderId(accountId, "FUTURES", sequence);

        // Defaults for types that match no branch: the plain order URL, an empty signed path, no
        // "STOP" marker and no trigger price.
        String URL = "https://api.bitget.com/api/v2/mix/order/place-order";
        String apiPath = "";
        String tp = "";
        String triggerType = "";
        String triggerPrice = "";

        JSONObject jParams;
        jParams = new JSONObject();
        // JSONObject.put throws JSONException, and a null trading market makes toUpperCase throw;
        // both land in the catch below.
        try {
            jParams.put("clientOid", cliId);
            jParams.put("side", side);
            jParams.put("symbol", symbol);
            // Only a mode of "FUT_USDC" (any case) selects USDC-FUTURES; every other mode,
            // including a null infoItem mode falling back to settings, gives USDT-FUTURES.
            String productType = tradingMode.equalsIgnoreCase("FUT_USDC") ? "USDC-FUTURES" : "USDT-FUTURES";
            jParams.put("productType", productType);
            jParams.put("marginCoin", (infoItem != null ? infoItem.getTradingMarket() : request.getTradingMarket()).toUpperCase());
            jParams.put("size", amount);
            if (request.isIsolated()) {
                jParams.put("marginMode", "isolated");
            } else {
                jParams.put("marginMode", "crossed");
            }
            // One-way positions send the request's own side with reduceOnly "yes"; hedge positions
            // send tradeSide "close" and flip the side, so isBuy true is sent as "sell". Only the
            // JSON field is flipped: the local side, which goes to the order subscriber, keeps the
            // unflipped value.
            if (!request.isHedge()) {
                jParams.put("reduceOnly", "yes");
            } else {
                jParams.put("tradeSide", "close");
                jParams.put("side", (request.isBuy() ? "sell" : "buy"));
            }
            // Matching ignores case; LIMIT and MARKET go to place-order, the five trigger types go
            // to place-plan-order.
            if (type.equalsIgnoreCase("LIMIT")) {
                apiPath = "/api/v2/mix/order/place-order";
                URL = "https://api.bitget.com/api/v2/mix/order/place-order";
                jParams.put("orderType", "limit");
                jParams.put("price", price);
            } else if (type.equalsIgnoreCase("MARKET")) {
                apiPath = "/api/v2/mix/order/place-order";
                URL = "https://api.bitget.com/api/v2/mix/order/place-order";
                jParams.put("orderType", "market");
            } else if (type.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {
                URL = "https://api.bitget.com/api/v2/mix/order/place-plan-order";
                apiPath = "/api/v2/mix/order/place-plan-order";
                // MARK_PRICE maps to mark_price; LAST_PRICE, any other value and null all map to
                // fill_price.
                String trigger = request.getTriggerType();
                triggerType = "";
                double triggerPriceValue;
                if (trigger != null) {
                    if (trigger.equalsIgnoreCase("MARK_PRICE"))
                        triggerType = "mark_price";
                    else if (trigger.equalsIgnoreCase("LAST_PRICE"))
                        triggerType = "fill_price";
                    else triggerType = "fill_price";
                } else triggerType = "fill_price";

                // Plan orders other than TRAILING_STOP trigger at getTriggerPrice, formatted like
                // the amount.
                triggerPriceValue = request.getTriggerPrice();
                triggerPrice = repository.decimalFormat.format(new BigDecimal(triggerPriceValue).setScale(10, RoundingMode.HALF_DOWN));
                // the plan order is only marked as such once its trigger price could be formatted
                tp = "STOP";
                // When triggered this places a limit order at the request's price.
                jParams.put("orderType", "limit");
                jParams.put("price", price);
                jParams.put("triggerPrice", triggerPrice);
                jParams.put("triggerType", triggerType);
                jParams.put("planType", "normal_plan");
            } else if (type.equalsIgnoreCase("STOP_LOSS")) {
                URL = "https://api.bitget.com/api/v2/mix/order/place-plan-order";
                apiPath = "/api/v2/mix/order/place-plan-order";
                String trigger = request.getTriggerType();
                triggerType = "";
                if (trigger != null) {
                    if (trigger.equalsIgnoreCase("MARK_PRICE"))
                        triggerType = "mark_price";
                    else if (trigger.equalsIgnoreCase("LAST_PRICE"))
                        triggerType = "fill_price";
                    else triggerType = "fill_price";
                } else triggerType = "fill_price";
                double triggerPriceValue = request.getTriggerPrice();
                triggerPrice = repository.decimalFormat.format(new BigDecimal(triggerPriceValue).setScale(10, RoundingMode.HALF_DOWN));
                tp = "STOP";
                // When triggered this closes at market, so no price field is sent.
                jParams.put("orderType", "market");
                jParams.put("triggerPrice", triggerPrice);
                jParams.put("triggerType", triggerType);
                jParams.put("planType", "normal_plan");
            } else if (type.equalsIgnoreCase("TAKE_PROFIT")) {
                URL = "https://api.bitget.com/api/v2/mix/order/place-plan-order";
                apiPath = "/api/v2/mix/order/place-plan-order";
                String trigger = request.getTriggerType();
                triggerType = "";
                if (trigger != null) {
                    if (trigger.equalsIgnoreCase("MARK_PRICE"))
                        triggerType = "mark_price";
                    else if (trigger.equalsIgnoreCase("LAST_PRICE"))
                        triggerType = "fill_price";
                    else triggerType = "fill_price";
                } else triggerType = "fill_price";
                double triggerPriceValue = request.getTriggerPrice();
                triggerPrice = repository.decimalFormat.format(new BigDecimal(triggerPriceValue).setScale(10, RoundingMode.HALF_DOWN));
                tp = "STOP";
                // Same body as STOP_LOSS; only the type string handed to the order subscriber
                // differs.
                jParams.put("orderType", "market");
                jParams.put("triggerPrice", triggerPrice);
                jParams.put("triggerType", triggerType);
                jParams.put("planType", "normal_plan");
            } else if (type.equalsIgnoreCase("STOP_LOSS_LIMIT")) {
                URL = "https://api.bitget.com/api/v2/mix/order/place-plan-order";
                apiPath = "/api/v2/mix/order/place-plan-order";
                String trigger = request.getTriggerType();
                triggerType = "";
                if (trigger != null) {
                    if (trigger.equalsIgnoreCase("MARK_PRICE"))
                        triggerType = "mark_price";
                    else if (trigger.equalsIgnoreCase("LAST_PRICE"))
                        triggerType = "fill_price";
                    else triggerType = "fill_price";
                } else triggerType = "fill_price";
                double triggerPriceValue = request.getTriggerPrice();
                triggerPrice = repository.decimalFormat.format(new BigDecimal(triggerPriceValue).setScale(10, RoundingMode.HALF_DOWN));
                tp = "STOP";
                // Same body as TAKE_PROFIT_LIMIT.
                jParams.put("orderType", "limit");
                jParams.put("price", price);
                jParams.put("triggerPrice", triggerPrice);
                jParams.put("triggerType", triggerType);
                jParams.put("planType", "normal_plan");
            } else if (type.equalsIgnoreCase("TRAILING_STOP")) {
                // A trailing close: it starts at the present price (the request's limit) and then
                // follows the price back by the trailing stop's distance, as a ratio of that price
                // in percent.
                URL = "https://api.bitget.com/api/v2/mix/order/place-plan-order";
                apiPath = "/api/v2/mix/order/place-plan-order";
                // Same mapping as the other branches in one expression; a null trigger type gives
                // fill_price because equalsIgnoreCase(null) returns false.
                triggerType = "MARK_PRICE".equalsIgnoreCase(request.getTriggerType()) ? "mark_price" : "fill_price";
                // The trigger here is the request's limit, not getTriggerPrice.
                double triggerPriceValue = request.getLimit();
                triggerPrice = repository.decimalFormat.format(new BigDecimal(triggerPriceValue).setScale(10, RoundingMode.HALF_DOWN));
                // Example: limit 200 and trailing stop 3 give 3 / 200 * 100 = 1.5; a limit of 0 or
                // below gives 1.0 and avoids dividing by zero.
                double callbackRatio = triggerPriceValue > 0 ? request.getTrailingStop() / triggerPriceValue * 100.0 : 1.0;
                tp = "STOP";
                jParams.put("orderType", "market");
                jParams.put("triggerPrice", triggerPrice);
                jParams.put("triggerType", triggerType);
                jParams.put("planType", "track_plan");
                // Raised to at least 0.01, then two decimals HALF_UP: 1.5 is sent as "1.50", and
                // 0.004 becomes 0.01 and is sent as "0.01".
                jParams.put("callbackRatio", new BigDecimal(Math.max(callbackRatio, 0.01)).setScale(2, RoundingMode.HALF_UP).toPlainString());
            } else {
                // The body then carries no orderType or price, and apiPath stays empty for
                // signing.
                URL = "https://api.bitget.com/api/v2/mix/order/place-order";
            }
        } catch (Exception ex) {
            // the order is not sent when its parameters could not be filled in
            GenericError error = new GenericError();
            error.setMessage(ex.getMessage());
            subscriber.onNext(new Pair<>(null, error));
            subscriber.onCompleted();
            return;
        }
        // This one string is both signed and sent as the body, so the two stay byte-for-byte the
        // same.
        String jsonRequestBody = jParams.toString();
        jsonRequestBody = jsonRequestBody.replace("\n", "");
        // The same timestamp goes into the signed text and into createBitgetOrder, so both must
        // come from this single call.
        final String timeStamp = repository.getServerTimestamp();
        // Signed text is timestamp, "POST", the path without the host, then the body, concatenated
        // in this order.
        final String msg = timeStamp + "POST" + apiPath + jsonRequestBody;
        final String signature = OrdersRepository.signRequest(msg, secretKey);
        final String key = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).getApiKey();
        // Reused to carry the full URL only after signing; moving it above the signature would put
        // the host into the signed text.
        apiPath = URL;
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonRequestBody);
        // A null Observable from the API layer is reported as an error pair whose GenericError has
        // no message.
        Observable futuresApi = repository.selectApi(true).createBitgetOrder(accountId, signature, timeStamp, passphrase, key, apiPath, body);
        if (futuresApi != null) {
            // tp is "STOP" for every trigger type and empty for LIMIT and MARKET; triggerPrice is
            // empty for those two as well.
            futuresApi.subscribe(new ClosePositionOrderSubscriber(this, subscriber, symbol, tradingMode, tp, price, amount, side, type, cliId, triggerPrice));
        } else {
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();
        }
    }

    @Override
    public void call(Object t) {
        Subscriber subscriber = (Subscriber) t;
        placeOrder(subscriber);
    }
}
