/*
 * Builds and sends a buy order request for the EXCHANGE, MARGIN or FUTURES trading mode as an
 * RxJava OnSubscribe. When subscribed, placeOrder first rejects a restricted country or missing
 * API credentials by emitting a Pair of null and a GenericError, then completing. Otherwise it
 * formats size, price and the optional stop price with the repository's shared decimal format. It
 * then assembles a JSON body from the order type and the orderOptions map, and signs timestamp,
 * method, path and body with the API secret. The request observable from the repository's API is
 * handed to SpotOrderSubscriber or FuturesOrderSubscriber, together with the caller's subscriber.
 * All inputs are final fields, so placeOrder can run again with the same order data.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Format;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

import settings.AppSettings;

/**
 * Holds one order's parameters and turns a subscription into a signed order request; with the raw
 * OnSubscribe type, the emitted values are untyped Pair objects.
 */
class PlaceOrderOnSubscribe implements Observable.OnSubscribe
{
    /**
     * Passed to generateClientOrderId, which builds a fresh client order id on every placeOrder
     * call.
     */
    final int idLength;
    final double size;
    final double price;
    final String orderType;
    final String userId;
    final String apiSecret;
    final String apiPassphrase;
    final String baseCoin;
    final String quoteCoin;
    final String leverage;
    /**
     * Optional order settings keyed by ORDER_EXECUTION and STOP_PRICE, and for futures also
     * TRIGGER_TYPE, REDUCE_ONLY and CLOSE. It may be null, in which case every default applies.
     * Values are cast to String, so a value of another type throws ClassCastException.
     */
    final HashMap orderOptions;
    /**
     * Supplies the app context, decimal format, symbol keys, client order ids, server timestamp,
     * request signing, active margin symbol and the API used to send the order.
     */
    final OrdersRepository repository;

    /**
     * Stores the arguments as given with no checks; a null orderType only fails later, when
     * placeOrder compares it.
     */
    PlaceOrderOnSubscribe(OrdersRepository _repository, double _size, double _price, String _userId,
                          String _apiSecret, String _apiPassphrase, String _baseCoin, String _quoteCoin,
                          HashMap _orderOptions, int _idLength, String _orderType, String _leverage)
    {
        repository = _repository;
        size = _size;
        price = _price;
        userId = _userId;
        apiSecret = _apiSecret;
        apiPassphrase = _apiPassphrase;
        baseCoin = _baseCoin;
        quoteCoin = _quoteCoin;
        orderOptions = _orderOptions;
        idLength = _idLength;
        orderType = _orderType;
        leverage = _leverage;
    }

    /**
     * The raw interface hands the subscriber over as Object, so it is cast and the work is
     * delegated to placeOrder.
     */
    @Override
    public void call(Object o)
    {
        placeOrder((Subscriber)o);
    }

    /**
     * Early exits emit exactly one Pair and complete. After a request is sent, emitting results is
     * left to the order subscriber that wraps this subscriber. For a trading mode other than
     * EXCHANGE, MARGIN or FUTURES, neither branch runs and the subscriber receives nothing.
     */
    public void placeOrder(Subscriber subscriber)
    {
        // The country check runs before credentials or trading mode are read, so a restricted user
        // gets this message even when keys are missing.
        if(AppSettings.getInstance().isCountryRestricted() == true)
        {
            GenericError requestError = new GenericError();
            requestError.setMessage(OrdersRepository.getAppContext(repository).getString(R.string.trading_country_not_allowed));

            // A null first element with a GenericError second is the failure shape the caller
            // receives.
            Pair response = new Pair<>(null, requestError);

            subscriber.onNext(response);
            subscriber.onCompleted();

            return;
        }

        // The trading mode from settings picks the branch below; it is compared ignoring case.
        String marketType = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).getTradingMode();

        Format formatter = repository.decimalFormat;

        // new BigDecimal(double) keeps the exact binary value, which setScale then rounds to 10
        // decimals with HALF_DOWN before formatting. For example, 0.1 becomes
        // 0.1000000000000000055511… and then 0.1000000000; the final digits depend on the
        // formatter's pattern.
        String formattedSize = formatter.format(new BigDecimal(size).setScale(10, RoundingMode.HALF_DOWN));
        String formattedPrice = formatter.format(new BigDecimal(price).setScale(10, RoundingMode.HALF_DOWN));
        // Stays empty unless the order type matches one of the known branches.
        String url = "";
        String path = "/api/v1/orders";
        // Stays "STOP" only for stop orders, passed on to the result subscriber
        String stopFlag = "STOP";
        RequestBody body;

        // EXCHANGE and MARGIN share one body layout; they differ only in URL and path for LIMIT
        // and MARKET orders.
        if(marketType.equalsIgnoreCase("EXCHANGE") == true || marketType.equalsIgnoreCase("MARGIN") == true)
        {
            // Any credential that is null or empty stops the call here, before a timestamp or
            // signature is made.
            if(userId == null || userId.isEmpty() == true || apiSecret == null || apiSecret.isEmpty() == true
                    || apiPassphrase == null || apiPassphrase.isEmpty() == true)
            {
                GenericError requestError = new GenericError();
                requestError.setMessage(OrdersRepository.getAppContext(repository).getString(R.string.settings_invalid_api_keys_error));
                Pair response = new Pair<>(null, requestError);

                subscriber.onNext(response);
                subscriber.onCompleted();

                return;
            }

            String symbol = repository.getSymbolKey(baseCoin, quoteCoin);
            // An empty timeInForce means the field is left out of the body.
            String timeInForce = "";
            boolean postOnly = false;
            String stopPrice = "";

            if(orderOptions != null)
            {
                if(orderOptions.containsKey("ORDER_EXECUTION") == true)
                {
                    String executionType = (String)orderOptions.get("ORDER_EXECUTION");

                    // GTC sets timeInForce to GTC. POST leaves timeInForce empty and sets
                    // postOnly. FOK and IOC set their own timeInForce. Any other value leaves
                    // timeInForce empty and postOnly false. A null value throws
                    // NullPointerException here, outside the try.
                    if(executionType.equalsIgnoreCase("GTC") == true)
                    {
                        timeInForce = "GTC";
                        postOnly = false;
                    }
                    else if(executionType.equalsIgnoreCase("POST") == true)
                    {
                        timeInForce = "";
                        postOnly = true;
                    }
                    else
                    {
                        if(executionType.equalsIgnoreCase("FOK") == true)
                            timeInForce = "FOK";
                        else if(executionType.equalsIgnoreCase("IOC") == true)
                            timeInForce = "IOC";

                        postOnly = false;
                    }
                }

                if(orderOptions.containsKey("STOP_PRICE") == true)
                {
                    // For STOP orders
                    String flatStopPrice = (String)orderOptions.get("STOP_PRICE");

                    // The option string is parsed with new BigDecimal, so a non-numeric value
                    // throws NumberFormatException, outside the try. An empty or null value leaves
                    // stopPrice empty.
                    if(flatStopPrice != null && flatStopPrice.isEmpty() == false)
                        stopPrice = formatter.format(new BigDecimal(flatStopPrice).setScale(10, RoundingMode.HALF_DOWN));
                }
            }

            // A new id is generated on each call, so running placeOrder again produces a different
            // clientOid.
            String clientOrderId = repository.generateClientOrderId(userId, marketType, idLength);
            JSONObject jsonObject = new JSONObject();

            try
            {
                jsonObject.put("clientOid", clientOrderId);
                jsonObject.put("side", "buy");
                jsonObject.put("symbol", symbol);
                jsonObject.put("size", formattedSize);

                if(timeInForce.isEmpty() == false)
                    jsonObject.put("timeInForce", timeInForce);

                // postOnly is sent unless timeInForce is IOC or FOK. With POST the body gets
                // postOnly true and no timeInForce; with IOC it gets timeInForce IOC and no
                // postOnly.
                if(timeInForce.equalsIgnoreCase("IOC") == false)
                {
                    if(timeInForce.equalsIgnoreCase("FOK") == false)
                        jsonObject.put("postOnly", postOnly);
                }

                // LIMIT and MARKET clear stopPrice and stopFlag, so the result subscriber treats
                // them as plain orders; the four stop types keep the STOP flag.
                if(orderType.equalsIgnoreCase("LIMIT") == true)
                {
                    if(marketType.equalsIgnoreCase("EXCHANGE") == true)
                        url = "https://api.bitget.com/api/v2/orders";
                    else
                    {
                        url = "https://api.bitget.com/api/v2/margin/order";
                        path = "/api/v1/margin/order";
                    }

                    jsonObject.put("type", "limit");
                    jsonObject.put("price", formattedPrice);

                    // Any STOP_PRICE option is discarded for limit orders.
                    stopPrice = "";
                    stopFlag = "";
                }
                else if(orderType.equalsIgnoreCase("MARKET") == true)
                {
                    if(marketType.equalsIgnoreCase("EXCHANGE") == true)
                        url = "https://api.bitget.com/api/v2/orders";
                    else
                    {
                        url = "https://api.bitget.com/api/v2/margin/order";
                        path = "/api/v1/margin/order";
                    }

                    jsonObject.put("type", "market");

                    stopPrice = "";
                    stopFlag = "";
                }
                else if(orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT") == true)
                {
                    // Stop types go to the stop-order endpoint. If STOP_PRICE was absent,
                    // stopPrice is sent as an empty string.
                    url = "https://api.bitget.com/api/v2/stop-order";
                    path = "/api/v1/stop-order";

                    jsonObject.put("type", "limit");
                    jsonObject.put("price", formattedPrice);
                    jsonObject.put("stopPrice", stopPrice);
                    jsonObject.put("stop", "loss");
                }
                else if(orderType.equalsIgnoreCase("TAKE_PROFIT") == true)
                {
                    url = "https://api.bitget.com/api/v2/stop-order";
                    path = "/api/v1/stop-order";

                    jsonObject.put("type", "market");
                    jsonObject.put("stopPrice", stopPrice);
                    jsonObject.put("stop", "loss");
                }
                else if(orderType.equalsIgnoreCase("STOP_LOSS_LIMIT") == true)
                {
                    url = "https://api.bitget.com/api/v2/stop-order";
                    path = "/api/v1/stop-order";

                    jsonObject.put("type", "limit");
                    jsonObject.put("price", formattedPrice);
                    jsonObject.put("stopPrice", stopPrice);
                    jsonObject.put("stop", "entry");
                }
                else if(orderType.equalsIgnoreCase("STOP_LOSS") == true)
                {
                    url = "https://api.bitget.com/api/v2/stop-order";
                    path = "/api/v1/stop-order";

                    jsonObject.put("type", "market");
                    jsonObject.put("stopPrice", stopPrice);
                    jsonObject.put("stop", "entry");
                }
                else
                {
                    // An unknown order type clears URL, flag and path, but the body is still
                    // signed and passed to the API with an empty URL.
                    url = "";
                    stopFlag = "";
                    path = "";
                }
            }
            catch(Exception e)
            {
                // The request is still sent; the path is dropped if no endpoint was chosen yet
                stopFlag = "";

                if(url.isEmpty() == true)
                    path = "";
            }

            // Newlines are removed before signing, and the same jsonData string is used as the
            // body, so the signed text and the sent text match.
            String jsonData = jsonObject.toString().replace("\n", "");
            String requestPath = path;
            String timestamp = repository.getServerTimestamp();
            // The signed text joins timestamp, "POST", path and body in that order. For example,
            // timestamp T, path /api/v1/orders and body B give "TPOST/api/v1/ordersB".
            String signature = OrdersRepository.signRequest(timestamp + "POST" + requestPath + jsonData, apiSecret);
            MediaType jsonType = MediaType.parse("application/json");
            body = RequestBody.create(jsonType, jsonData);

            // savedLocale holds the broker id read from settings and is passed through to
            // createBitgetOrder.
            String savedLocale = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).getBrokerId();
            Observable requestObservable = repository.selectApi(true).createBitgetOrder(userId, signature,
                    timestamp, apiPassphrase, savedLocale, url, body);

            // When the API returns no observable, the caller gets a GenericError with no message
            // set.
            if(requestObservable != null)
                requestObservable.subscribe(new SpotOrderSubscriber(this, subscriber, stopFlag, symbol, formattedSize, formattedPrice, marketType, clientOrderId, stopPrice));
            else
            {
                Pair response = new Pair<>(null, new GenericError());
                subscriber.onNext(response);
                subscriber.onCompleted();
            }
        }
        else if(marketType.equalsIgnoreCase("FUTURES") == true)
        {
            if(userId == null || userId.isEmpty() == true || apiSecret == null || apiSecret.isEmpty() == true
                    || apiPassphrase == null || apiPassphrase.isEmpty() == true)
            {
                GenericError requestError = new GenericError();
                requestError.setMessage(OrdersRepository.getAppContext(repository).getString(R.string.settings_invalid_api_keys_error));
                Pair response = new Pair<>(null, requestError);

                subscriber.onNext(response);
                subscriber.onCompleted();

                return;
            }

            String symbol = repository.getSymbolKey(baseCoin, quoteCoin);
            String timeInForce = "";
            String stopPrice = "";
            // TP is the default trigger, matching LAST_PRICE. An unrecognised TRIGGER_TYPE keeps
            // the default.
            String triggerType = "TP";
            boolean reduceOnly = false;
            boolean closeOrder = false;
            boolean postOnly = false;
            JSONObject jsonObject;

            if(orderOptions != null)
            {
                if(orderOptions.containsKey("ORDER_EXECUTION") == true)
                {
                    String executionType = (String)orderOptions.get("ORDER_EXECUTION");

                    if(executionType.equalsIgnoreCase("GTC") == true)
                    {
                        timeInForce = "GTC";
                        postOnly = false;
                    }
                    else if(executionType.equalsIgnoreCase("POST") == true)
                    {
                        timeInForce = "";
                        postOnly = true;
                    }
                    else
                    {
                        if(executionType.equalsIgnoreCase("FOK") == true)
                            timeInForce = "FOK";
                        else if(executionType.equalsIgnoreCase("IOC") == true)
                            timeInForce = "IOC";

                        postOnly = false;
                    }
                }

                if(orderOptions.containsKey("STOP_PRICE") == true)
                {
                    // For STOP orders
                    String flatStopPrice = (String)orderOptions.get("STOP_PRICE");

                    if(flatStopPrice != null && flatStopPrice.isEmpty() == false)
                        stopPrice = formatter.format(new BigDecimal(flatStopPrice).setScale(10, RoundingMode.HALF_DOWN));
                }

                if(orderOptions.containsKey("TRIGGER_TYPE") == true)
                {
                    // For STOP orders
                    String flatTriggerType = (String)orderOptions.get("TRIGGER_TYPE");

                    if(flatTriggerType != null)
                    {
                        if(flatTriggerType.equalsIgnoreCase("LAST_PRICE") == true)
                            triggerType = "TP";
                        else if(flatTriggerType.equalsIgnoreCase("MARK_PRICE") == true)
                            triggerType = "MP";
                        else if(flatTriggerType.equalsIgnoreCase("INDEX_PRICE") == true)
                            triggerType = "IP";
                    }
                }

                // Each flag becomes true only when the string equals "true" ignoring case; a null
                // value throws NullPointerException.
                if(orderOptions.containsKey("REDUCE_ONLY") == true)
                    reduceOnly = ((String)orderOptions.get("REDUCE_ONLY")).equalsIgnoreCase("true");

                if(orderOptions.containsKey("CLOSE") == true)
                    closeOrder = ((String)orderOptions.get("CLOSE")).equalsIgnoreCase("true");
            }

            String clientOrderId = repository.generateClientOrderId(userId, marketType, idLength);

            jsonObject = new JSONObject();

            try
            {
                jsonObject.put("clientOid", clientOrderId);
                jsonObject.put("side", "buy");
                jsonObject.put("symbol", symbol);
                jsonObject.put("size", formattedSize);
                // The org.json put with a null value removes the key, so a null leverage is simply
                // absent from the body.
                jsonObject.put("leverage", leverage);

                if(reduceOnly == true)
                    jsonObject.put("reduceOnly", true);

                if(closeOrder == true)
                    jsonObject.put("closeOrder", true);

                // Unlike the spot branch, timeInForce and postOnly are added only for the
                // limit-style futures order types.
                if(orderType.equalsIgnoreCase("LIMIT") == true)
                {
                    url = "https://api.bitget.com/api/v2/mix/order/place-order";

                    if(timeInForce.isEmpty() == false)
                        jsonObject.put("timeInForce", timeInForce);

                    if(timeInForce.equalsIgnoreCase("IOC") == false)
                    {
                        if(timeInForce.equalsIgnoreCase("FOK") == false)
                            jsonObject.put("postOnly", postOnly);
                    }

                    jsonObject.put("type", "limit");
                    jsonObject.put("price", formattedPrice);

                    stopPrice = "";
                    stopFlag = "";
                }
                else if(orderType.equalsIgnoreCase("MARKET") == true)
                {
                    url = "https://api.bitget.com/api/v2/mix/order/place-order";

                    jsonObject.put("type", "market");

                    stopPrice = "";
                    stopFlag = "";
                }
                else if(orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT") == true)
                {
                    url = "https://api.bitget.com/api/v2/mix/order/place-order";

                    if(timeInForce.isEmpty() == false)
                        jsonObject.put("timeInForce", timeInForce);

                    if(timeInForce.equalsIgnoreCase("IOC") == false)
                    {
                        if(timeInForce.equalsIgnoreCase("FOK") == false)
                            jsonObject.put("postOnly", postOnly);
                    }

                    jsonObject.put("type", "limit");
                    jsonObject.put("price", formattedPrice);
                    jsonObject.put("stopPrice", stopPrice);
                    jsonObject.put("stop", "down");
                    // stopPriceType carries the trigger code chosen from TRIGGER_TYPE above.
                    jsonObject.put("stopPriceType", triggerType);
                }
                else if(orderType.equalsIgnoreCase("TAKE_PROFIT") == true)
                {
                    url = "https://api.bitget.com/api/v2/mix/order/place-order";

                    jsonObject.put("type", "market");
                    // For this market-style stop, the trigger is taken from the price argument,
                    // not from the STOP_PRICE option.
                    jsonObject.put("stopPrice", formattedPrice);
                    jsonObject.put("stop", "down");
                    jsonObject.put("stopPriceType", triggerType);
                }
                else if(orderType.equalsIgnoreCase("STOP_LOSS_LIMIT") == true)
                {
                    url = "https://api.bitget.com/api/v2/mix/order/place-order";

                    if(timeInForce.isEmpty() == false)
                        jsonObject.put("timeInForce", timeInForce);

                    if(timeInForce.equalsIgnoreCase("IOC") == false)
                    {
                        if(timeInForce.equalsIgnoreCase("FOK") == false)
                            jsonObject.put("postOnly", postOnly);
                    }

                    jsonObject.put("type", "limit");
                    jsonObject.put("price", formattedPrice);
                    jsonObject.put("stopPrice", stopPrice);
                    jsonObject.put("stop", "up");
                    jsonObject.put("stopPriceType", triggerType);
                }
                else if(orderType.equalsIgnoreCase("STOP_LOSS") == true)
                {
                    url = "https://api.bitget.com/api/v2/mix/order/place-order";

                    jsonObject.put("type", "market");
                    // As with TAKE_PROFIT, the trigger here is the formatted order price.
                    jsonObject.put("stopPrice", formattedPrice);
                    jsonObject.put("stop", "up");
                    jsonObject.put("stopPriceType", triggerType);
                }
                else
                {
                    url = "";
                    stopFlag = "";
                    path = "";
                }

                try
                {
                    // This inner try keeps a failure in reading activeSymbol from reaching the
                    // outer catch, which would otherwise clear stopFlag.
                    if(repository.activeSymbol.equalsIgnoreCase("CROSS") == true)
                        jsonObject.put("marginMode", "CROSS");
                }
                catch(Exception marginModeError)
                {
                    // The margin mode is optional; the order is sent without it
                }
            }
            catch(Exception e)
            {
                // The request is still sent; the path is dropped if no endpoint was chosen yet
                stopFlag = "";

                if(url.isEmpty() == true)
                    path = "";
            }

            // As in the spot branch, signing and the body use the same newline-free string.
            String jsonData = jsonObject.toString().replace("\n", "");
            String requestPath = path;
            String timestamp = repository.getServerTimestamp();
            String signature = OrdersRepository.signRequest(timestamp + "POST" + requestPath + jsonData, apiSecret);
            MediaType jsonType = MediaType.parse("application/json");
            body = RequestBody.create(jsonType, jsonData);

            String savedLocale = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).getBrokerId();
            Observable requestObservable = repository.selectApi(true).createBitgetOrder(userId, signature,
                    timestamp, apiPassphrase, savedLocale, url, body);

            if(requestObservable != null)
                requestObservable.subscribe(new FuturesOrderSubscriber(this, subscriber, stopFlag, symbol, formattedSize, formattedPrice, marketType, clientOrderId, "buy", stopPrice));
            else
            {
                // Same failure shape as the spot branch: a null result plus an empty GenericError,
                // then completion.
                Pair response = new Pair<>(null, new GenericError());
                subscriber.onNext(response);
                subscriber.onCompleted();
            }
        }
    }
}
