/*
 * Builds, signs and sends one sell order to an exchange REST API when an RxJava Observable is
 * subscribed, and reports the outcome as a Pair<String, GenericError>. The constructor captures
 * every order input. call() passes the subscriber to placeOrder, which checks the country
 * restriction and then branches on the trading mode stored in AppSettings: EXCHANGE/MARGIN or
 * FUTURES. Each branch reads options from params, builds a JSON body for the order type, signs
 * timestamp + "POST" + path + body with the API secret, and hands the response Observable to a
 * subscriber class along with this placement and the downstream subscriber. Every early exit
 * instead emits one Pair with a null first element and then completes.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGCreateOrderResponse;
import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import settings.AppSettings;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

/**
 * Implements the raw Observable.OnSubscribe type, so call receives an untyped Object. All state is
 * final and set once, so one instance describes exactly one order and placeOrder can be re-run
 * with the same inputs.
 */
class OrderPlacement implements Observable.OnSubscribe {

    final OrdersRepository repository;
    /**
     * Price and amount arrive as doubles and are turned into ten-decimal strings before they go
     * into the request body.
     */
    final double amount;
    final double price;
    final String apiKey;
    final String apiSecret;
    final String apiPassphrase;
    final String currentBalance;
    final String currency;
    /**
     * Optional order options keyed by ORDER_EXECUTION, STOP_PRICE, TRIGGER_TYPE, REDUCE_ONLY and
     * CLOSE; a null map leaves every option at its default.
     */
    final HashMap<String, String> params;
    /**
     * Only passed to repository.generateClientOrderId together with the key and mode.
     */
    final int colorIndex;
    final String type;
    /**
     * Sent unchanged as the futures "leverage" field and not read in the EXCHANGE/MARGIN branch.
     */
    final String operationMode;

    OrderPlacement(OrdersRepository repository,
                   double amount,
                   double price,
                   String apiKey,
                   String apiSecret,
                   String apiPassphrase,
                   String currentBalance,
                   String currency,
                   HashMap<String, String> params,
                   int colorIndex,
                   String type,
                   String operationMode) {

        this.repository = repository;
        this.amount = amount;
        this.price = price;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.apiPassphrase = apiPassphrase;
        this.currentBalance = currentBalance;
        this.currency = currency;
        this.params = params;
        this.colorIndex = colorIndex;
        this.type = type;
        this.operationMode = operationMode;
    }

    @Override
    public void call(Object o) {
        // The unchecked cast assumes the Observable was created for Pair<String, GenericError>
        // emissions; any other subscriber type fails with ClassCastException here.
        placeOrder((Subscriber<? super Pair<String, GenericError>>) o);
    }

    public void placeOrder(Subscriber<? super Pair<String, GenericError>> subscriber) {

        // Checked before the credentials and the mode, so a restricted country always gets this
        // localized message, whatever else is wrong with the order.
        if (AppSettings.getInstance().isCountryRestricted()) {
            GenericError error = new GenericError();
            error.setMessage(OrdersRepository.getAppContext(repository).getString(R.string.trading_country_not_allowed));
            subscriber.onNext(new Pair<>(null, error));
            subscriber.onCompleted();
            return;
        }

        // Unlike the check above, this lookup passes the application context. A mode matching none
        // of EXCHANGE, MARGIN or FUTURES skips both branches, so nothing is emitted and the
        // subscriber is never completed.
        String mode = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).getTradingMode();
        // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
        // 0.1000000000000000055… and setScale(10, HALF_DOWN) turns it into 0.1000000000;
        // repository.decimalFormat then decides the final text sent.
        String priceStr = repository.decimalFormat.format(new BigDecimal(price).setScale(10, RoundingMode.HALF_DOWN));
        String amountStr = repository.decimalFormat.format(new BigDecimal(amount).setScale(10, RoundingMode.HALF_DOWN));

        // ================= EXCHANGE / MARGIN =================
        if (mode.equalsIgnoreCase("EXCHANGE") || mode.equalsIgnoreCase("MARGIN")) {

            // All three credentials must be non-null and non-empty; otherwise the else branch
            // below reports invalid API keys without building a request.
            if (apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty() && apiPassphrase != null && !apiPassphrase.isEmpty()) {

                String symbol = repository.getSymbolKey(currentBalance, currency);

                String stopPriceStr = "";
                boolean postOnly = false;
                String timeInForce = "";

                // GTC, FOK and IOC set timeInForce, while POST sets only postOnly and leaves
                // timeInForce empty. Unrecognized values keep both defaults, so no timeInForce is
                // sent.
                if (params != null) {
                    if (params.containsKey("ORDER_EXECUTION")) {
                        String executionMode = params.get("ORDER_EXECUTION");
                        if (executionMode.equalsIgnoreCase("GTC")) {
                            timeInForce = "GTC";
                        } else if (executionMode.equalsIgnoreCase("POST")) {
                            postOnly = true;
                        } else if (executionMode.equalsIgnoreCase("FOK")) {
                            timeInForce = "FOK";
                        } else if (executionMode.equalsIgnoreCase("IOC")) {
                            timeInForce = "IOC";
                        }
                    }

                    if (params.containsKey("STOP_PRICE")) {
                        String stopPrice = params.get("STOP_PRICE");
                        if (stopPrice != null && !stopPrice.isEmpty()) {
                            // STOP_PRICE is parsed with BigDecimal(String) outside any try block,
                            // so a non-numeric value throws NumberFormatException out of
                            // placeOrder. A missing or empty value leaves stopPriceStr as "".
                            stopPriceStr = repository.decimalFormat.format(new BigDecimal(stopPrice).setScale(10, RoundingMode.HALF_DOWN));
                        }
                    }
                }

                // Generated once and used for both the clientOid field and the subscriber, so the
                // response can be matched to this request.
                String newClientId = repository.generateClientOrderId(apiKey, mode, colorIndex);

                JSONObject jsonValues = new JSONObject();
                // Stays "STOP" only for trigger orders
                String orderKind = "STOP";
                // Used only in the signed pre-hash string; the request itself goes to urlString.
                // LIMIT and MARKET in EXCHANGE mode keep this default path.
                String uriPath = "/api/v1/orders";
                String urlString = null;

                try {
                    jsonValues.put("clientOid", newClientId);
                    jsonValues.put("side", "sell");
                    jsonValues.put("symbol", symbol);
                    jsonValues.put("size", amountStr);
                    if (!timeInForce.isEmpty()) {
                        jsonValues.put("timeInForce", timeInForce);
                    }

                    // postOnly is sent only when timeInForce is empty or GTC. POST execution gives
                    // timeInForce "" and postOnly true, while FOK or IOC omit postOnly entirely.
                    if (!timeInForce.equalsIgnoreCase("IOC")) {
                        if (!timeInForce.equalsIgnoreCase("FOK")) {
                            jsonValues.put("postOnly", postOnly);
                        }
                    }

                    // Order types are matched case-insensitively. LIMIT and MARKET go to the spot
                    // or margin order URL depending on mode and set orderKind to "". The four
                    // trigger types go to the stop-order URL and keep orderKind "STOP".
                    if (this.type.equalsIgnoreCase("LIMIT")) {
                        if (mode.equalsIgnoreCase("EXCHANGE")) {
                            urlString = "https://api.bitget.com/api/v2/orders";
                        } else {
                            urlString = "https://api.bitget.com/api/v2/margin/order";
                            uriPath = "/api/v1/margin/order";
                        }

                        jsonValues.put("type", "limit");
                        jsonValues.put("price", priceStr);
                        orderKind = "";

                    } else if (this.type.equalsIgnoreCase("MARKET")) {

                        if (mode.equalsIgnoreCase("EXCHANGE")) {
                            urlString = "https://api.bitget.com/api/v2/orders";
                        } else {
                            urlString = "https://api.bitget.com/api/v2/margin/order";
                            uriPath = "/api/v1/margin/order";
                        }

                        jsonValues.put("type", "market");
                        orderKind = "";

                    } else if (this.type.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {

                        urlString = "https://api.bitget.com/api/v2/stop-order";
                        uriPath = "/api/v1/stop-order";

                        // Trigger types take profit with stop "entry" and stop loss with stop
                        // "loss"; the *_LIMIT variants also send price, and all four send the
                        // formatted STOP_PRICE.
                        jsonValues.put("type", "limit");
                        jsonValues.put("price", priceStr);
                        jsonValues.put("stopPrice", stopPriceStr);
                        jsonValues.put("stop", "entry");

                    } else if (this.type.equalsIgnoreCase("TAKE_PROFIT")) {

                        urlString = "https://api.bitget.com/api/v2/stop-order";
                        uriPath = "/api/v1/stop-order";

                        jsonValues.put("type", "market");
                        jsonValues.put("stopPrice", stopPriceStr);
                        jsonValues.put("stop", "entry");

                    } else if (this.type.equalsIgnoreCase("STOP_LOSS_LIMIT")) {

                        urlString = "https://api.bitget.com/api/v2/stop-order";
                        uriPath = "/api/v1/stop-order";

                        jsonValues.put("type", "limit");
                        jsonValues.put("price", priceStr);
                        jsonValues.put("stopPrice", stopPriceStr);
                        jsonValues.put("stop", "loss");

                    } else if (this.type.equalsIgnoreCase("STOP_LOSS")) {

                        urlString = "https://api.bitget.com/api/v2/stop-order";
                        uriPath = "/api/v1/stop-order";

                        jsonValues.put("type", "market");
                        jsonValues.put("stopPrice", stopPriceStr);
                        jsonValues.put("stop", "loss");
                    } else {
                        // An unrecognized type blanks the URL, path and orderKind, but the code
                        // below still signs and submits the request with these empty values.
                        urlString = "";
                        orderKind = "";
                        uriPath = "";
                    }
                } catch (Exception e) {
                    urlString = "";
                    orderKind = "";
                    uriPath = "";
                }

                // The exact string built here is both signed and sent as the body, so the two must
                // not diverge; a change to one without the other breaks the signature match.
                String body = jsonValues.toString().replace("\n", "");
                // One timestamp is used for both the pre-hash string and the request header;
                // fetching it twice would let the two differ.
                String timestamp = repository.getServerTimestamp();
                String preHashString = timestamp + "POST" + uriPath + body;
                String bitgetSign = OrdersRepository.signRequest(preHashString, apiSecret);

                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body);
                // The broker id from settings is passed to the API call as tradingToken.
                String tradingToken = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).getBrokerId();

                Observable<BTGCreateOrderResponse> call = repository.selectApi(true).createBitgetOrder(
                        apiKey, bitgetSign, timestamp, apiPassphrase, tradingToken, urlString, requestBody
                );

                // A null Observable from the API layer produces a GenericError with no message
                // set.
                if (call != null) {
                    // The side is fixed to "sell" in both the body and the subscriber arguments,
                    // and orderKind tells the subscriber whether this was a trigger order.
                    call.subscribe(new CreateOrderSubscriber(this, subscriber, orderKind, symbol, amountStr, priceStr, mode, newClientId, "sell", stopPriceStr));
                } else {
                    subscriber.onNext(new Pair<>(null, new GenericError()));
                    subscriber.onCompleted();
                }
            } else {
                // Reached when any of the key, secret or passphrase is missing or empty.
                GenericError error = new GenericError();
                error.setMessage(OrdersRepository.getAppContext(repository).getString(R.string.settings_invalid_api_keys_error));
                subscriber.onNext(new Pair<>(null, error));
                subscriber.onCompleted();
            }

        // ================= FUTURES =================
        } else if (mode.equalsIgnoreCase("FUTURES")) {

            if (apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty() && apiPassphrase != null && !apiPassphrase.isEmpty()) {

                String symbol = repository.getSymbolKey(currentBalance, currency);

                String stopPriceStr = "";
                // Defaults to "TP", the same code LAST_PRICE maps to, so a missing or unrecognized
                // TRIGGER_TYPE behaves like LAST_PRICE.
                String stopPriceTypeStr = "TP";
                boolean postOnly = false;
                boolean reduceOnly = false;
                boolean closePosition = false;
                String timeInForce = "";

                if (params != null) {
                    if (params.containsKey("ORDER_EXECUTION")) {
                        String executionMode = params.get("ORDER_EXECUTION");
                        if (executionMode.equalsIgnoreCase("GTC")) {
                            timeInForce = "GTC";
                        } else if (executionMode.equalsIgnoreCase("POST")) {
                            postOnly = true;
                        } else if (executionMode.equalsIgnoreCase("FOK")) {
                            timeInForce = "FOK";
                        } else if (executionMode.equalsIgnoreCase("IOC")) {
                            timeInForce = "IOC";
                        }
                    }

                    if (params.containsKey("STOP_PRICE")) {
                        String stopPrice = params.get("STOP_PRICE");
                        if (stopPrice != null && !stopPrice.isEmpty()) {
                            stopPriceStr = repository.decimalFormat.format(new BigDecimal(stopPrice).setScale(10, RoundingMode.HALF_DOWN));
                        }
                    }

                    // LAST_PRICE, MARK_PRICE and INDEX_PRICE map to TP, MP and IP. Only the
                    // futures trigger types send this value, as stopPriceType.
                    if (params.containsKey("TRIGGER_TYPE")) {
                        String stopPriceTypeTemp = params.get("TRIGGER_TYPE");
                        if (stopPriceTypeTemp != null) {
                            if (stopPriceTypeTemp.equalsIgnoreCase("LAST_PRICE")) {
                                stopPriceTypeStr = "TP";
                            } else if (stopPriceTypeTemp.equalsIgnoreCase("MARK_PRICE")) {
                                stopPriceTypeStr = "MP";
                            } else if (stopPriceTypeTemp.equalsIgnoreCase("INDEX_PRICE")) {
                                stopPriceTypeStr = "IP";
                            }
                        }
                    }

                    // Only a case-insensitive "true" enables these flags. Either flag is added to
                    // the body only when set, never as an explicit false.
                    if (params.containsKey("REDUCE_ONLY") && params.get("REDUCE_ONLY").equalsIgnoreCase("true")) {
                        reduceOnly = true;
                    }

                    if (params.containsKey("CLOSE") && params.get("CLOSE").equalsIgnoreCase("true")) {
                        closePosition = true;
                    }
                }

                String newClientId = repository.generateClientOrderId(apiKey, mode, colorIndex);

                JSONObject jsonValues = new JSONObject();
                // Stays "STOP" only for trigger orders
                String orderKind = "STOP";
                // No futures branch changes this, so every known futures type signs the default
                // path, while all of them post to the same place-order URL.
                String uriPath = "/api/v1/orders";
                String urlString;

                try {
                    jsonValues.put("clientOid", newClientId);
                    jsonValues.put("side", "sell");
                    jsonValues.put("symbol", symbol);
                    jsonValues.put("size", amountStr);
                    // reduceOnly and closeOrder are put before the type-specific fields, so they
                    // apply to every order type, including unknown ones.
                    jsonValues.put("leverage", operationMode);

                    if (reduceOnly) {
                        jsonValues.put("reduceOnly", true);
                    }
                    if (closePosition) {
                        jsonValues.put("closeOrder", true);
                    }

                    // timeInForce and postOnly are added only for the price-bearing types (LIMIT,
                    // TAKE_PROFIT_LIMIT, STOP_LOSS_LIMIT); the market-style types send neither.
                    if (this.type.equalsIgnoreCase("LIMIT")) {

                        urlString = "https://api.bitget.com/api/v2/mix/order/place-order";

                        if (!timeInForce.isEmpty()) {
                            jsonValues.put("timeInForce", timeInForce);
                        }

                        if (!timeInForce.equalsIgnoreCase("IOC")) {
                            if (!timeInForce.equalsIgnoreCase("FOK")) {
                                jsonValues.put("postOnly", postOnly);
                            }
                        }

                        jsonValues.put("type", "limit");
                        jsonValues.put("price", priceStr);
                        orderKind = "";

                    } else if (this.type.equalsIgnoreCase("MARKET")) {

                        urlString = "https://api.bitget.com/api/v2/mix/order/place-order";

                        jsonValues.put("type", "market");
                        orderKind = "";

                    } else if (this.type.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {

                        urlString = "https://api.bitget.com/api/v2/mix/order/place-order";

                        if (!timeInForce.isEmpty()) {
                            jsonValues.put("timeInForce", timeInForce);
                        }

                        if (!timeInForce.equalsIgnoreCase("IOC")) {
                            if (!timeInForce.equalsIgnoreCase("FOK")) {
                                jsonValues.put("postOnly", postOnly);
                            }
                        }

                        jsonValues.put("type", "limit");
                        jsonValues.put("price", priceStr);
                        jsonValues.put("stopPrice", stopPriceStr);
                        // Futures triggers use stop "up" for take profit and "down" for stop loss,
                        // in place of the entry/loss values used in the spot branch.
                        jsonValues.put("stop", "up");
                        jsonValues.put("stopPriceType", stopPriceTypeStr);

                    } else if (this.type.equalsIgnoreCase("TAKE_PROFIT")) {
                        urlString = "https://api.bitget.com/api/v2/mix/order/place-order";

                        jsonValues.put("type", "market");
                        // The market-style futures triggers send the order price as stopPrice,
                        // while the limit variants send the parsed STOP_PRICE.
                        jsonValues.put("stopPrice", priceStr);
                        jsonValues.put("stop", "up");
                        jsonValues.put("stopPriceType", stopPriceTypeStr);

                    } else if (this.type.equalsIgnoreCase("STOP_LOSS_LIMIT")) {

                        urlString = "https://api.bitget.com/api/v2/mix/order/place-order";

                        if (!timeInForce.isEmpty()) {
                            jsonValues.put("timeInForce", timeInForce);
                        }

                        if (!timeInForce.equalsIgnoreCase("IOC")) {
                            if (!timeInForce.equalsIgnoreCase("FOK")) {
                                jsonValues.put("postOnly", postOnly);
                            }
                        }

                        jsonValues.put("type", "limit");
                        jsonValues.put("price", priceStr);
                        jsonValues.put("stopPrice", stopPriceStr);
                        jsonValues.put("stop", "down");
                        jsonValues.put("stopPriceType", stopPriceTypeStr);

                    } else if (this.type.equalsIgnoreCase("STOP_LOSS")) {

                        urlString = "https://api.bitget.com/api/v2/mix/order/place-order";

                        jsonValues.put("type", "market");
                        jsonValues.put("stopPrice", priceStr);
                        jsonValues.put("stop", "down");
                        jsonValues.put("stopPriceType", stopPriceTypeStr);

                    } else {
                        urlString = "";
                        orderKind = "";
                        uriPath = "";
                    }

                    // Runs after the type branch, so marginMode is added for unknown types too. If
                    // activeSymbol is null, the NullPointerException is swallowed here and
                    // marginMode is simply left out.
                    try {
                        if (repository.activeSymbol.equalsIgnoreCase("CROSS")) {
                            jsonValues.put("marginMode", "CROSS");
                        }
                    } catch (Exception ignored) {
                    }
                } catch (Exception e) {
                    // Reached only if a put before the type branch finishes fails. urlString has
                    // no initializer in this branch, so both the type branch and this catch must
                    // assign it.
                    urlString = "";
                    orderKind = "";
                    uriPath = "";
                }

                // Same signing sequence as the spot branch, so the body string, timestamp and path
                // must stay in step here as well.
                String body = jsonValues.toString().replace("\n", "");
                String timestamp = repository.getServerTimestamp();
                String preHashString = timestamp + "POST" + uriPath + body;
                String bitgetSign = OrdersRepository.signRequest(preHashString, apiSecret);

                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body);
                String tradingToken = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).getBrokerId();

                Observable<BTGCreateOrderResponse> call = repository.selectApi(true).createBitgetOrder(
                        apiKey, bitgetSign, timestamp, apiPassphrase, tradingToken, urlString, requestBody
                );

                if (call != null) {
                    // Receives the same arguments as CreateOrderSubscriber in the spot branch,
                    // including the fixed "sell" side and the formatted stop price.
                    call.subscribe(new KucoinSellOrderSubscriber(this, subscriber, orderKind, symbol, amountStr, priceStr, mode, newClientId, "sell", stopPriceStr));
                } else {
                    subscriber.onNext(new Pair<>(null, new GenericError()));
                    subscriber.onCompleted();
                }
            } else {
                // Same credential failure as the spot branch, with the same localized message.
                GenericError error = new GenericError();
                error.setMessage(OrdersRepository.getAppContext(repository).getString(R.string.settings_invalid_api_keys_error));
                subscriber.onNext(new Pair<>(null, error));
                subscriber.onCompleted();
            }
        }
    }
}
