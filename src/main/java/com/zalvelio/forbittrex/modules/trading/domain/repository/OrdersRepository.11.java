package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.SharedPreferences;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGAPIResponseBaseObject;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesSingleAccountResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType;
import j$.util.concurrent.ConcurrentHashMap;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import network.NetworkMonitor;
import settings.AccountManager;
import settings.AppSettings;
import translation.Translator;
import app.util.AppConstants;
import app.util.FormatUtils;

public class OrdersRepository {

    private static int MAX_RETRIES = 24;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    private long lastRefreshTime;
    private Subscription balanceSubscription;
    private ConcurrentHashMap orderBookMap;
    private HashMap balanceCache2;
    private ArrayList cachedList;
    String activeSymbol = "";
    private ConcurrentHashMap exchangeItems;
    private ExchangeApi exchangeApi;
    private ConcurrentHashMap futuresExchangeInfo;
    private String accountId = null;
    private boolean sessionActive = false;
    private SharedPreferences preferences = null;

    private ExchangeApi futuresApi;
    private ExchangeApi futuresApi2;



    // -------------------------------------------------------------------------
    // Transferencia entre cuentas Spot y Futuros
    // -------------------------------------------------------------------------
    /**
     * Transfiere fondos entre cuentas Spot y Futuros
     * @param amount importe a transferir
     * @param symbol símbolo del activo base (ej. "BTC")
     * @param fromAccount cuenta de origen
     * @param toAccount cuenta de destino
     * @return Observable con respuesta genérica
     */
    public Observable transferFunds(double amount, String symbol, String fromAccount, String toAccount) {
        // Observable.create runs this block on every subscribe, so each subscription reads the
        // settings again and sends a new transfer request.
        Observable observable = Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber subscriber) {
                String key = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiKey();
                String secret = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiSecret();
                String passphrase = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getPassphrase();
                String symbol2 = symbol;
                // The sign is dropped, so the direction comes only from fromAccount and toAccount.
                // For example, -0.5 is sent as "0.5". The value is scaled to 10 decimals with
                // HALF_DOWN before formatting.
                String amount2 = decimalFormat.format(new BigDecimal(Math.abs(amount)).setScale(10, RoundingMode.HALF_DOWN));

                String from = "";
                String to = "";
                // Only EXCHANGE, FUTURES and FUT_USDC are mapped, compared case-insensitively. Any
                // other name leaves the type as an empty string in the body.
                if (fromAccount.equalsIgnoreCase("EXCHANGE")) {
                    from = "spot";
                } else if (fromAccount.equalsIgnoreCase("FUTURES")) {
                    from = "usdt_futures";
                } else if (fromAccount.equalsIgnoreCase("FUT_USDC")) {
                    from = "usdc_futures";
                }
                if (toAccount.equalsIgnoreCase("EXCHANGE")) {
                    to= "spot";
                } else if (toAccount.equalsIgnoreCase("FUTURES")) {
                    to = "usdt_futures";
                } else if (toAccount.equalsIgnoreCase("FUT_USDC")) {
                    to = "usdc_futures";
                }

                JSONObject body = new JSONObject();
                try {
                    body.put("fromType", from);
                    body.put("toType", to);
                    body.put("coin", symbol2);
                    body.put("amount", amount2);
                } catch (Exception e) {
                }

                // The signed text and the request body must be the same bytes. That is why params
                // feeds both signRequest and RequestBody, and why newlines are stripped before
                // signing.
                String params = body.toString().replace("\n", "");
                String requestSign = "";
                String timeUTC = getServerTimestamp();
                // The signature covers timestamp + method + path + body. The same timeUTC is then
                // sent with the request, so it must be read once and reused, not fetched again.
                String msg_for_sign = timeUTC + "POST/api/v2/spot/wallet/transfer" + params;
                requestSign = signRequest(msg_for_sign, secret);
                RequestBody rb = RequestBody.create(MediaType.parse("application/json"), params);

                String _endpoint = "https://api.bitget.com/api/v2/spot/wallet/transfer";
                _endpoint = _endpoint + "";
                Observable o = selectApi(true).postBitgetSignedBodyAlt(key, requestSign, timeUTC, passphrase, _endpoint, rb);
                if (o != null) {

                    o.subscribe(new Subscriber<BTGAPIResponseBaseObject>() {

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable error) {

                            // The connectivity check comes first, so an offline device always gets
                            // the connection_error text instead of the server message.
                            if (NetworkMonitor.getInstance(getAppContext(OrdersRepository.this)).isConnected()) {

                                GenericError paramObject1 = new GenericError();
                                if (error instanceof HttpException) {
                                    try {
                                        HttpException httpException = (HttpException) error;
                                        // The server message from the JSON "msg" field is
                                        // translated from English into the account language. If
                                        // the body cannot be read or parsed, an error with no
                                        // message is emitted.
                                        String string = new JSONObject(httpException.response().errorBody().string()).getString("msg");

                                        String language = AccountManager.getInstance(getAppContext(OrdersRepository.this)).getLanguageCode();
                                        Observable<String> o = Translator.getInstance(getAppContext(OrdersRepository.this)).translate(string, "en", language);
                                        if (o != null) {
                                            o.subscribe(new Subscriber<String>() {
                                                @Override
                                                public void onCompleted() {

                                                }

                                                @Override
                                                public void onError(Throwable e) {

                                                    // If translation fails, the raw server message is
                                                    // still delivered, and the stream completes.
                                                    GenericError paramObject2 = new GenericError();
                                                    paramObject2.setMessage(string);
                                                    subscriber.onNext(paramObject2);
                                                    subscriber.onCompleted();
                                                }

                                                @Override
                                                public void onNext(String response) {
                                                    // An empty or null translation falls back to the
                                                    // untranslated server message.
                                                    if (response == null || response.isEmpty()) {
                                                        response = string;
                                                    }
                                                    GenericError paramObject2 = new GenericError();
                                                    paramObject2.setMessage(response);
                                                    subscriber.onNext(paramObject2);
                                                    subscriber.onCompleted();
                                                }
                                            });
                                        }
                                    } catch (Exception exception) {
                                        subscriber.onNext(paramObject1);
                                        subscriber.onCompleted();
                                    }
                                } else {

                                    subscriber.onNext(paramObject1);
                                    subscriber.onCompleted();
                                }
                            } else {

                                GenericError paramObject2 = new GenericError();
                                paramObject2.setMessage(getAppContext(OrdersRepository.this).getString(R.string.connection_error));
                                subscriber.onNext(paramObject2);
                                subscriber.onCompleted();
                            }
                        }

                        @Override
                        public void onNext(BTGAPIResponseBaseObject baseObject) {

                            GenericError paramObject = null;
                            // A null GenericError tells the caller the transfer succeeded. A
                            // non-null one, even with no message, means it failed.
                            if (baseObject == null || !baseObject.isSuccess()) {

                                paramObject = new GenericError();
                            }
                            subscriber.onNext(paramObject);
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    // When no API observable is available, the caller still gets one error and
                    // completion instead of a stream that never ends.
                    subscriber.onNext(new GenericError());
                    subscriber.onCompleted();
                }
            }
        });
        return observable;
    }

    /**
     * Rellena los tipos de órdenes soportados
     * @param info información del símbolo
     */
    public void fillOrderTypes(ExchangeInfoItem info) {
        // A null info is ignored. Otherwise both the order types and the sub-type params on info
        // are replaced.
        if (info != null) {
            ArrayList<KTOrderType> newflagOne = new ArrayList();
            ArrayList<String> allowedOrderTypes = getAllowedOrderTypes(info);

            // The order types keep the order returned by getAllowedOrderTypes.
            for (String orderType: allowedOrderTypes) {
                KTOrderType nType = new KTOrderType(FormatUtils.parseOrderType(orderType));
                newflagOne.add(nType);
            }
            info.setNewOrderTypes(newflagOne);
            // The sub-type params are rebuilt as empty params for the new type list.
            info.setNewOrderSubTypes(getDefaultInstance().createEmptyParams(info));
        }
    }

    /**
     * Devuelve una lista sin repetidos de los mercados de negociación disponibles
     * @return lista de mercados
     */
    public ArrayList listSymbols() {
        // Duplicates are removed with a linear contains check, and the first occurrence is kept.
        // The order follows map iteration, which ConcurrentHashMap does not define.
        ArrayList<String> list = new ArrayList();
        ConcurrentHashMap items = this.exchangeItems;
        // If exchangeItems has not been loaded, an empty list is returned.
        if (items != null) {
            for (Map.Entry entry : (Set<Map.Entry>) items.entrySet()) {
                ExchangeInfoItem item = (ExchangeInfoItem) entry.getValue();
                String symbol = item.getTradingMarket();
                // Items with an empty trading market are skipped.
                if (FormatUtils.isNotEmpty(symbol) && !list.contains(symbol)) {
                    list.add(symbol);
                }
            }
        }
        return list;
    }

    /**
     * Obtiene la información de apalancamiento de la cuenta de futuros
     * @param tradeCoin moneda base del símbolo
     * @param quoteCoin moneda de cotización del símbolo
     * @param from tipo de mercado; si está vacío se usa el de la configuración
     * @return Observable con el par (apalancamiento, error)
     */
    public Observable fetchAccountLeverage(String tradeCoin, String quoteCoin, String tradeCombine, String marginCoin, String account, String futures, String from) {
        // Emits a single Pair in which exactly one side is non-null: the leverage on success, the
        // error otherwise. Only a missing exchange info item or API observable ends the stream
        // through onError(null) instead.
        return Observable
                .create(new Observable.OnSubscribe<Pair<LeverageItem, GenericError>>() {

                    @Override
                    public void call(Subscriber<? super Pair<LeverageItem, GenericError>> subscriber) {
                        // USDC mode decides both which profile index is read and which set of
                        // stored credentials goes with it.
                        boolean targetAccount = AppSettings.getInstance(getAppContext(OrdersRepository.this)).isUsdcMode();
                        int profile = 0;

                        if (targetAccount) {
                            profile = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getUsdcIndex();
                        } else {
                            profile = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getUsdtIndex();
                        }

                        String key = "";
                        String secret = "";
                        String passphrase = "";

                        if (targetAccount) {
                            key = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getUsdcApiKey(profile);
                            secret = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getUsdcApiSecret(profile);
                            passphrase = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getUsdcPassphrase(profile);
                        } else {
                            key = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getUsdtApiKey(profile);
                            secret = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getUsdtApiSecret(profile);
                            passphrase = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getUsdtPassphrase(profile);
                        }

                        // Missing credentials are reported as a normal Pair value, not onError, so
                        // subscribers only need to handle onNext for this case.
                        if (key == null || key.isEmpty() || secret == null || secret.isEmpty() || passphrase == null || passphrase.isEmpty()) {
                            GenericError paramObject = new GenericError();
                            paramObject.setMessage(getAppContext(OrdersRepository.this).getString(R.string.settings_invalid_api_keys_error));
                            subscriber.onNext(new Pair(null, paramObject));
                            subscriber.onCompleted();
                            return;
                        }

                        String symbol2 = from;
                        // An empty from falls back to the configured default quote coin. The
                        // result is used both for building the symbol and for choosing the product
                        // type below.
                        if (symbol2 == null || symbol2.isEmpty()) {
                            symbol2 = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getDefaultQuoteCoin();
                        }

                        String flagOneSymbol = buildSymbol(tradeCoin, quoteCoin, symbol2);

                        ExchangeInfoItem info = OrdersRepository.findExchangeInfo(OrdersRepository.this, flagOneSymbol, symbol2);
                        if (info != null) {
                            String timeUTC = getServerTimestamp();

                            // The query, including its leading "?", is part of the signed text.
                            // The same string is appended to the endpoint, so any change to it
                            // must be made in both places.
                            String query = "?symbol=" + flagOneSymbol + "&marginCoin=" +
                                    info.getTradingMarket().toUpperCase() + "&productType=" +
                                    (symbol2.equalsIgnoreCase("FUT_USDC") ? "USDC-FUTURES" : "USDT-FUTURES");

                            String msg_for_sign = timeUTC + "GET/api/v2/mix/account/account" + query;
                            String requestSign = signRequest(msg_for_sign, secret);

                            String _endpoint = "https://api.bitget.com/api/v2/mix/account/account" + query;

                            Observable o = selectApi(true).getBitgetFuturesSingleAccount(key, requestSign, timeUTC, passphrase, _endpoint);

                            if (o != null) {
                                o.subscribe(new Subscriber<BTGFuturesSingleAccountResponse>() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable error) {

                                        GenericError paramObject = new GenericError();
                                        try {

                                            if (error instanceof HttpException) {
                                                HttpException httpException = (HttpException) error;

                                                // HTTP 429 is mapped to the ERROR_CODE_0429 code, so
                                                // callers can tell rate limiting apart from other
                                                // failures.
                                                if (httpException.code() == 429) {
                                                    GenericError paramObject2 = new GenericError("ERROR_CODE_0429");
                                                    paramObject2.setMessage(getAppContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text));
                                                    subscriber.onNext(new Pair(null, paramObject2));
                                                    subscriber.onCompleted();

                                                } else {
                                                    String errorMessage = httpException.response().errorBody().string();
                                                    errorMessage = new JSONObject(errorMessage).getString("msg");

                                                    // A timestamp rejection is reported first and then
                                                    // triggers reconnect(), so the caller gets its error
                                                    // before the reconnection starts.
                                                    if (errorMessage !=null && errorMessage.contains("KC-API-TIMESTAMP")) {

                                                        paramObject = new GenericError();
                                                        paramObject.setMessage(getAppContext(OrdersRepository.this).getString(R.string.generic_data_error) + " (nonce)");
                                                        subscriber.onNext(new Pair(null, paramObject));
                                                        subscriber.onCompleted();
                                                        reconnect();

                                                    } else if (errorMessage != null && (errorMessage.contains("KC-API-KEY") || errorMessage.contains("KC-API-SIGN") || errorMessage.contains("KC-API-PASSPHRASE"))) {

                                                        paramObject = new GenericError();
                                                        paramObject.setMessage(getAppContext(OrdersRepository.this).getString(R.string.settings_invalid_api_keys_error));
                                                        subscriber.onNext(new Pair(null, paramObject));
                                                        subscriber.onCompleted();

                                                    } else if (errorMessage != null && errorMessage.contains("To activate trading")) {

                                                        paramObject.setMessage(getAppContext(OrdersRepository.this).getString(R.string.margin_account_not_exist_message_error));
                                                        subscriber.onNext(new Pair(null, paramObject));
                                                        subscriber.onCompleted();

                                                    } else {

                                                        paramObject.setMessage(errorMessage);
                                                        subscriber.onNext(new Pair(null, paramObject));
                                                        subscriber.onCompleted();
                                                    }
                                                }
                                            } else {
                                                subscriber.onNext(new Pair(null, paramObject));
                                                subscriber.onCompleted();
                                            }
                                        } catch (Exception e) {
                                            // Any failure while reading the error body still emits
                                            // an error Pair, so the stream always completes.
                                            subscriber.onNext(new Pair(null, paramObject));
                                            subscriber.onCompleted();
                                        }
                                    }

                                    @Override
                                    public void onNext(BTGFuturesSingleAccountResponse responseObject) {

                                        final String symbol = from;

                                        if (symbol == null || symbol.isEmpty()) {
                                            String quote = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getDefaultQuoteCoin();
                                        }

                                        LeverageItem paramObject = new LeverageItem();
                                        // Stays 0.0 when no leverage field applies.
                                        // parseDoubleSafe is expected to return a number for
                                        // unparsable text.
                                        double paramDouble = 0.0;

                                        BTGFuturesSingleAccountResponse.DataResponseObject accountResponseObject = responseObject.getData();

                                        // The exchange reports "isolated" or "crossed". These are
                                        // stored as ISOLATED and CROSS, and the value is also kept
                                        // in activeSymbol.
                                        String _margin = accountResponseObject.getMarginMode();
                                        if (_margin !=null && _margin.equalsIgnoreCase("isolated")) {
                                            paramObject.setMarginType("ISOLATED");
                                            activeSymbol = "ISOLATED";

                                        } else if (_margin !=null && _margin.equalsIgnoreCase("crossed")) {
                                            paramObject.setMarginType("CROSS");
                                            activeSymbol = "CROSS";
                                        } else {
                                            paramObject.setMarginType("");
                                        }

                                        // Cross mode reads the crossed leverage, and isolated mode
                                        // reads the long-side isolated leverage.
                                        if (FormatUtils.isNotEmpty(activeSymbol)) {
                                            if (activeSymbol.equalsIgnoreCase("CROSS")) {
                                                paramDouble = FormatUtils.parseDoubleSafe(accountResponseObject.getCrossedMarginLeverage());
                                            } else if (activeSymbol.equalsIgnoreCase("ISOLATED")) {
                                                paramDouble = FormatUtils.parseDoubleSafe(accountResponseObject.getIsolatedLongLever());
                                            }
                                        }

                                        String posMode = accountResponseObject.getPosMode();
                                        // In hedge mode the long-side isolated leverage is used
                                        // whatever the margin mode, overriding the value read
                                        // above.
                                        if (posMode !=null && posMode.equalsIgnoreCase("hedge_mode")) {
                                            paramDouble = FormatUtils.parseDoubleSafe(accountResponseObject.getIsolatedLongLever());
                                        }

                                        paramObject.setLeverage(paramDouble);

                                        subscriber.onNext(new Pair(paramObject, null));
                                        subscriber.onCompleted();
                                    }
                                });
                            } else {
                                subscriber.onError(null);
                            }
                        } else {
                            subscriber.onError(null);
                        }
                    }
                });
    }

    /**
     * Deposita margen en una posición
     * @param margin cantidad a depositar
     * @param symbol símbolo completo
     * @return Observable con resultado genérico
     */
    public Observable depositMargin(double margin, boolean coin, String symbol, boolean type) {
        return Observable
            .create(new Observable.OnSubscribe<Object>() {

                @Override
                public void call(Subscriber subscriber) {
                    String key = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiKey();
                    String secret = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getApiSecret();
                    String passphrase = AppSettings.getInstance(getAppContext(OrdersRepository.this)).getPassphrase();
                    // Unlike transferFunds, the margin keeps its sign. It is scaled to 10 decimals
                    // with HALF_DOWN.
                    String symbol2 = decimalFormat.format(new BigDecimal(margin).setScale(10, RoundingMode.HALF_DOWN));
                    // A new 8 character bizNo is generated for every subscription, so each call
                    // sends a different client id.
                    String randomClientId = FormatUtils.randomAlphanumeric(8);

                    JSONObject body = new JSONObject();
                    try {
                        body.put("symbol", symbol);
                        body.put("margin", symbol2);
                        body.put("bizNo", randomClientId);
                    } catch (Exception e) {
                    }

                    String params = body.toString().replace("\n", "");
                    String requestSign = "";
                    String timeUTC = getServerTimestamp();
                    String msg_for_sign = timeUTC + "POST/api/v1/position/margin/deposit-margin" + params;
                    requestSign = signRequest(msg_for_sign, secret);
                    RequestBody rb = RequestBody.create(MediaType.parse("application/json"), params);

                    String _endpoint = "https://api.bitget.com/api/v2/position/margin/deposit-margin";
                    _endpoint = _endpoint + "";
                    Observable o = selectApi(true).postBitgetSignedBodyAlt(key, requestSign, timeUTC, passphrase, _endpoint, rb);
                    if (o != null) {

                        o.subscribe(new Subscriber<BTGAPIResponseBaseObject>() {

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable error) {

                                // Same error path as in transferFunds: the offline message, then
                                // the translated server message, then the raw message as fallback.
                                if (NetworkMonitor.getInstance(getAppContext(OrdersRepository.this)).isConnected()) {

                                    GenericError paramObject1 = new GenericError();
                                    if (error instanceof HttpException) {
                                        try {
                                            HttpException httpException = (HttpException) error;
                                            String string = new JSONObject(httpException.response().errorBody().string()).getString("msg");

                                            String language = AccountManager.getInstance(getAppContext(OrdersRepository.this)).getLanguageCode();
                                            Observable<String> o = Translator.getInstance(getAppContext(OrdersRepository.this)).translate(string, "en", language);
                                            if (o != null) {
                                                o.subscribe(new Subscriber<String>() {
                                                    @Override
                                                    public void onCompleted() {

                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {

                                                        GenericError paramObject2 = new GenericError();
                                                        paramObject2.setMessage(string);
                                                        subscriber.onNext(paramObject2);
                                                        subscriber.onCompleted();
                                                    }

                                                    @Override
                                                    public void onNext(String response) {
                                                        if (response == null || response.isEmpty()) {
                                                            response = string;
                                                        }
                                                        GenericError paramObject2 = new GenericError();
                                                        paramObject2.setMessage(response);
                                                        subscriber.onNext(paramObject2);
                                                        subscriber.onCompleted();
                                                    }
                                                });
                                            }
                                        } catch (Exception exception) {
                                            subscriber.onNext(paramObject1);
                                            subscriber.onCompleted();
                                        }
                                    } else {

                                        subscriber.onNext(paramObject1);
                                        subscriber.onCompleted();
                                    }
                                } else {

                                    GenericError paramObject2 = new GenericError();
                                    paramObject2.setMessage(getAppContext(OrdersRepository.this).getString(R.string.connection_error));
                                    subscriber.onNext(paramObject2);
                                    subscriber.onCompleted();
                                }
                            }

                            @Override
                            public void onNext(BTGAPIResponseBaseObject baseObject) {

                                // Null means success. When the server answers but reports failure,
                                // its message is passed on. A null response gives an error with no
                                // message.
                                GenericError paramObject = null;
                                if (baseObject == null) {
                                    paramObject = new GenericError();
                                } else if (!baseObject.isSuccess()) {
                                     paramObject = new GenericError();
                                     paramObject.setMessage(baseObject.getMsg());
                                }
                                subscriber.onNext(paramObject);
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onNext(new GenericError());
                        subscriber.onCompleted();
                    }
                }
            });

    }

    /**
     * Parses scanned key content as JSON. Returns null on malformed JSON, on missing "apiKey" or
     * "secretKey", or on empty values.
     */
    public APICredentials parseCredentials(String content) {

        APICredentials response = null;
        boolean webApiQR = Boolean.FALSE;
        String apiKey = "";
        String apiSecret = "";
        String passphrase = "";
        try {
            JSONObject jsonKeys = new JSONObject(content);
            // las claves del QR web vienen desordenadas y traen la passphrase
            if (content.contains("comment")) {
                String comment = jsonKeys.getString("comment");
                if (comment !=null && comment.equalsIgnoreCase("qr_web")) {
                    webApiQR = Boolean.TRUE;
                } else {
                    webApiQR = Boolean.FALSE;
                }
            }
            if (content.contains("apiKey") && content.contains("secretKey")) {
                apiKey = new String(jsonKeys.getString("apiKey"));
                apiSecret = new String(jsonKeys.getString("secretKey"));

                if (webApiQR) {
                    apiKey = apiKey.substring(apiKey.length() - 6) + apiKey.substring(0, apiKey.length() - 6);
                    // Web QR keys are stored rotated and reversed. The last 6 characters move to
                    // the front and the result is reversed, so "abcdefghij" becomes "efghij" +
                    // "abcd" = "efghijabcd", then "dcbajihgfe". A key shorter than 6 characters
                    // throws StringIndexOutOfBoundsException, which the JSONException catch below
                    // does not handle.
                    StringBuffer sb = new StringBuffer(apiKey);
                    sb = sb.reverse();
                    apiKey = sb.toString();

                    // Same transform for the secret with an 8 character rotation. A secret shorter
                    // than 8 characters throws here.
                    apiSecret = apiSecret.substring(apiSecret.length() - 8) + apiSecret.substring(0, apiSecret.length() - 8);
                    StringBuffer sb2 = new StringBuffer(apiSecret);
                    sb2 = sb2.reverse();
                    apiSecret = sb2.toString();

                    // The passphrase is read only from web QR payloads. Any other payload yields
                    // credentials with an empty passphrase.
                    passphrase = jsonKeys.getString("passphrase");
                }
            }
        } catch (JSONException e) {
            // no se registra: el mensaje de la excepción puede contener las claves
        }

        // Null is returned unless both key and secret are non-empty. The passphrase may be empty.
        if (apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty()) {
            response = new APICredentials();
            response.setApiKey(apiKey);
            response.setApiSecret(apiSecret);
            response.setPassphrase(passphrase);
        }
        return response;
    }

    public String resolveSymbol(String from, String to, String key) {
        // Returns an empty string, never null, when no exchange info item matches.
        String response = "";
        ExchangeInfoItem exchangeInfoItem = findExchangeInfoItem(from, to, key, false, false);
        if( exchangeInfoItem != null) {
            response = exchangeInfoItem.getSymbol();
        }
        return response;
    }

    public Observable fetchOrders(int offset, boolean reset, boolean fetchAll, String type) {
        // Null credentials mean the balances are fetched with the stored credentials.
        return fetchAssetBalances(offset, reset, fetchAll, type, null);
    }

    public Observable fetchOrdersForCredentials(int offset, boolean reset, boolean fetchAll, String type, APICredentials credentials) {

        Observable observable = Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber subscriber) {

            }
        });
        return observable;
    }
}
