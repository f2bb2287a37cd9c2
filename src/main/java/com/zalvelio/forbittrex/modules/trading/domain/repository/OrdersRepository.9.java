package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import androidx.core.util.Pair;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGAPIResponseBaseObject;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CloseAllPositionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import j$.util.concurrent.ConcurrentHashMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import settings.AppSettings;
import app.util.FormatUtils;

public class OrdersRepository
{
    /**
     * getServerTimestamp adds this to the local clock, so it acts as a millisecond offset.
     */
    private long lastRefreshTime;
    private ArrayList cachedList;
    private Context context = null;
    private boolean ready = false;
    private OrderApi exchangeApi;
    private OrderApi futuresApi2;
    private OrderApi futuresApi;

    private ConcurrentHashMap exchangeItems;
    /**
     * 'Z' is a literal, so the output uses the formatter's own time zone, which is the device
     * default unless one is set. SimpleDateFormat must not be shared across threads without
     * locking.
     */
    private SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private static int maxRetries = 24;

    public Observable loginFromCredentialsJson(String credsJson) {
        String apiKey = "";
        String secretKey = "";
        boolean validToken = true;
        try
        {
            JSONObject objTicker = new JSONObject(credsJson);

            boolean isQr = false;
            // contains() only tests the raw text. If "comment" appears somewhere other than as a
            // key, getString throws JSONException and the credentials are treated as invalid.
            if(credsJson.contains("comment"))
            {
                String authType = objTicker.getString("comment");
                if( authType != null && authType.equalsIgnoreCase("qr_web") )
                     isQr = true;
            }

            // Both names must appear in the raw text. If they are present but not as keys,
            // getString throws and validToken becomes false.
            if( credsJson.contains("apiKey") && credsJson.contains("secretKey"))
            {
                apiKey = objTicker.getString("apiKey");
                secretKey = objTicker.getString("secretKey");
                if(isQr)
                {
                    // QR credentials arrive rotated and reversed
                    apiKey = apiKey.substring(apiKey.length() - 6) + apiKey.substring(0, apiKey.length() - 6);
                    // Example for a 10-character key "ABCDEFGHIJ": rotating gives "EFGHIJABCD" and
                    // reversing gives "DCBAJIHGFE". The secret works the same way with 8
                    // characters. Keys shorter than 6 or secrets shorter than 8 make substring
                    // throw StringIndexOutOfBoundsException, which the JSONException handler does
                    // not catch.
                    StringBuffer buffer = new StringBuffer(apiKey);
                    String reverseKey = buffer.reverse().toString();

                    secretKey = secretKey.substring(secretKey.length() - 8) + secretKey.substring(0, secretKey.length() - 8);
                    StringBuffer buffer2 = new StringBuffer(secretKey);
                    String reverseSecret = buffer2.reverse().toString();

                    apiKey = reverseKey;
                    secretKey = reverseSecret;
                }
            }
            else
            {
                validToken = false;
            }
        }
        catch (JSONException e) {
            validToken = false;
            e.printStackTrace();
        }

        if( validToken == false )
        {
            // Emits a single (false, error) pair and never completes or errors, so callers must
            // react to onNext.
            return Observable.create(new Observable.OnSubscribe<Pair<Boolean, GenericError>>() {

                public void call(Subscriber<? super Pair<Boolean, GenericError>> subscriber) {

                    GenericError genericError = new GenericError();
                    subscriber.onNext(new Pair<Boolean, GenericError>(Boolean.valueOf(false), genericError));
                }
            });
        }
        else {
            return createEmptyObservable(apiKey, secretKey);
        }
    }

    /**
     * The futures API takes precedence whenever it is set.
     */
    public OrderApi getActiveApi() {
        return this.futuresApi != null ? this.futuresApi : this.exchangeApi;
    }

    public Observable cancelOrder(final String cur1Id, final String cur2Id, final String orderId, final boolean isExchange, final String orderType, final String apiKey, final String apiSecret, final String passphrase, final String symbolForced) {

        return Observable.create(new Observable.OnSubscribe<CancelOrderResponse>() {

            public void call(Subscriber<? super CancelOrderResponse> subscriber) {

                // In restricted countries the caller receives null and completion, and no exchange
                // call is made.
                if( AppSettings.getInstance().isCountryRestricted() ) {
                    GenericError genericError = new GenericError();
                    genericError.setMessage(OrdersRepository.this.context.getString(R.string.trading_country_not_allowed));
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;

                }
                String credMode = orderType;
                // A null or empty orderType falls back to the stored credential mode.
                if( credMode == null || credMode.isEmpty()) credMode = AppSettings.getInstance(OrdersRepository.this.context).getTradingMode();

                String cleanOrderId = orderId;
                // A "STOP" marker selects the plan-order endpoints. replace removes every
                // occurrence, so "STOP123" becomes "123".
                boolean cancelStop = cleanOrderId.startsWith("STOP");
                if( cancelStop )  cleanOrderId = cleanOrderId.replace("STOP", "");

                // endp is the path that gets signed and strUrl is the URL that is posted to. The
                // signature only verifies when both name the same path.
                String endp = "/api/v2/spot/trade/cancel-order";

                String strUrl = "https://api.bitget.com/api/v2/spot/trade/cancel-order";
                if(FormatUtils.containsBrk(orderId) ) {

                    if( credMode.equalsIgnoreCase("EXCHANGE") || credMode.equalsIgnoreCase("MARGIN") ) {
                        if( cancelStop ) {
                            endp = "/api/v2/spot/trade/cancel-plan-order";
                        }
                    } else {

                        // broker ids end in "_<slot>": look up the order id stored for that slot
                        String brokerId = cleanOrderId.replace("_PTA", "");
                        // Example: "ABC_3_PTA" becomes "ABC_3", the separator is at index 3, the
                        // prefix is "ABC" and the slot is 3. Slot text that is not numeric leaves
                        // the slot at 0.
                        int separator = brokerId.lastIndexOf("_");
                        if (separator != -1) {
                            String brokerPrefix = brokerId.substring(0, separator);
                            String slotText = brokerId.replace(brokerPrefix, "").replace("_", "");
                            int slot = 0;
                            try {
                                slot = Integer.valueOf(slotText);
                            } catch (Exception e) {
                            }
                            // The lookup is keyed by the full original orderId, while the mapping
                            // is saved under the prefix only.
                            cleanOrderId = AppSettings.getInstance(OrdersRepository.this.context).getStoredOrderId(orderId, slot);
                            AppSettings.getInstance(OrdersRepository.this.context).saveOrderIdMapping(brokerPrefix, cleanOrderId, slot);
                        }
                        // An empty resolved id emits null without onCompleted and sends no
                        // request.
                        if (cleanOrderId.isEmpty()) {
                            subscriber.onNext(null);
                            return;
                        }

                        endp = "/api/v2/mix/order/cancel-order";
                        if( cancelStop ) {
                            endp = "/api/v2/mix/order/cancel-plan-order";
                        }
                    }

                    // In this branch the URL follows orderType while endp follows credMode. Any
                    // change to one condition has to keep the two paths in step.
                    if (FormatUtils.isFuturesType(orderType) ) {
                        strUrl = "https://api.bitget.com/api/v2/mix/order/cancel-order";
                        if (cancelStop) {
                            strUrl = "https://api.bitget.com/api/v2/mix/order/cancel-plan-order";
                        }
                    } else {
                        strUrl = "https://api.bitget.com/api/v2/spot/trade/cancel-order";
                        if( cancelStop ) {
                            strUrl = "https://api.bitget.com/api/v2/spot/trade/cancel-plan-order";
                        }
                    }

                } else {

                    if (credMode.equalsIgnoreCase("EXCHANGE") || credMode.equalsIgnoreCase("MARGIN")) {
                        if( cancelStop ) {
                            endp = "/api/v2/spot/trade/cancel-plan-order";
                        }
                    } else {
                        endp = "/api/v2/mix/order/cancel-order";
                        if( cancelStop ) {
                            endp = "/api/v2/mix/order/cancel-plan-order";
                        }
                    }

                    if (credMode.equalsIgnoreCase("EXCHANGE") || credMode.equalsIgnoreCase("MARGIN") ) {
                        strUrl = "https://api.bitget.com/api/v2/spot/trade/cancel-order";
                        if (cancelStop) {
                            strUrl = "https://api.bitget.com/api/v2/spot/trade/cancel-plan-order";
                        }
                    } else {
                        strUrl = "https://api.bitget.com/api/v2/mix/order/cancel-order";
                        if (cancelStop) {
                            strUrl = "https://api.bitget.com/api/v2/mix/order/cancel-plan-order";
                        }
                    }
                }

                String symbol = buildSymbol(cur1Id, cur2Id, orderType );

                JSONObject params = new JSONObject();
                try {
                    params.put("symbol", symbol);
                    params.put("orderId", orderId);

                    // "FUT_USDC" maps to USDC-FUTURES and every other futures type maps to
                    // USDT-FUTURES; the initial value is always overwritten.
                    if( FormatUtils.isFuturesType(orderType) )
                    {
                        String productType = "USDC-FUTURES";
                        if(orderType.equalsIgnoreCase("FUT_USDC")) productType = "USDC-FUTURES";
                        else  productType = "USDT-FUTURES";

                        params.put("productType", productType);
                    }
                }
                catch (Exception e) {
                }
                String timestamp = OrdersRepository.this.getServerTimestamp();

                // The signed text is timestamp + "POST" + endp + body, e.g. "1250" + "POST" +
                // "/api/v2/spot/trade/cancel-order" + "{...}". The body part must match the body
                // sent below byte for byte, which is why both strip newlines the same way.
                String sig = params.toString().replace("\n", "");
                sig = timestamp + "POST" + endp + sig;
                sig = OrdersRepository.signRequest(sig, apiSecret);

                RequestBody body = RequestBody.create(MediaType.parse("application/json"), params.toString().replace("\n", ""));

                // This is an effectively final copy so the inner subscriber can read the resolved
                // id.
                String finalCleanOrderId = cleanOrderId;
                Observable observable = selectOrderApi(true).postBitgetSignedBody(apiKey, sig, timestamp, passphrase, strUrl, body );

                if (observable != null) {
                    // The returned Subscription is not kept, so unsubscribing from the outer
                    // observable does not stop this request.
                    observable.subscribe(new Subscriber<BTGAPIResponseBaseObject>() {

                        public void onCompleted() {
                        }

                        // Transport failures reach the caller as a null value without onCompleted.
                        public void onError(Throwable e) {
                            subscriber.onNext(null);
                        }

                        public void onNext(BTGAPIResponseBaseObject btgapiResponseBaseObject) {
                            // A null or unsuccessful response is emitted as null, not as an error.
                            if (btgapiResponseBaseObject == null || !btgapiResponseBaseObject.isSuccess() ) {

                                subscriber.onNext(null);
                                return;
                            }
                            CancelOrderResponse cancelOrderResponse = new CancelOrderResponse();
                            subscriber.onNext(cancelOrderResponse);
                            subscriber.onCompleted();
                            // Runs only after the caller has already received completion, and only
                            // when both auto-close and close-on-cancel are enabled. It passes the
                            // resolved id (stripped or mapped), not the raw orderId.
                            if (AppSettings.getInstance(OrdersRepository.this.context).isAutoCloseEnabled()) {
                                AppSettings appSettings = AppSettings.getInstance(OrdersRepository.this.context);
                                if (appSettings.isCloseOnCancelEnabled()) {
                                    OrderTrackingRepository.getInstance(OrdersRepository.this.context).onOrderCancelled(finalCleanOrderId);
                                }
                            }
                        }
                    });
                    return;
                }
                // Reached only when no observable was returned; it signals onError with a null
                // throwable.
                subscriber.onError(null);
            }
        });
    }

    public Observable queryOrders(String orderId, String cur1Id, boolean isExchange, final String orderType, String apiKey, String apiSecret) {
        return Observable.create(new Observable.OnSubscribe<Object>() {

            public void call(final Subscriber<? super Object> subscriber) {
            }
        });
    }

    /**
     * Same parsing as loginFromCredentialsJson, but the passphrase is read only for QR
     * credentials; otherwise it stays "".
     */
    public Observable connectWithCredentials( String credsJson, int pos )
    {

        String apiKey = "";
        String secretKey = "";
        String passphrase = "";
        boolean validToken = true;
        try
        {
            JSONObject objTicker = new JSONObject(credsJson);

            boolean isQr = false;
            if(credsJson.contains("comment"))
            {
                String authType = objTicker.getString("comment");
                if( authType != null && authType.equalsIgnoreCase("qr_web") )
                    isQr = true;
            }

            if( credsJson.contains("apiKey") && credsJson.contains("secretKey"))
            {
                apiKey = objTicker.getString("apiKey");
                secretKey = objTicker.getString("secretKey");
                if(isQr)
                {
                    apiKey = apiKey.substring(apiKey.length() - 6) + apiKey.substring(0, apiKey.length() - 6);
                    StringBuffer buffer = new StringBuffer(apiKey);
                    String reverseKey = buffer.reverse().toString();

                    secretKey = secretKey.substring(secretKey.length() - 8) + secretKey.substring(0, secretKey.length() - 8);
                    StringBuffer buffer2 = new StringBuffer(secretKey);
                    String reverseSecret = buffer2.reverse().toString();
                    passphrase = objTicker.getString("passphrase");

                    apiKey = reverseKey;
                    secretKey = reverseSecret;
                }
            }
            else
            {
                validToken = false;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            validToken = false;
        }

        if( !validToken )
        {
            // Emits a single (null, error) pair and never completes.
            return Observable.create(new Observable.OnSubscribe<Pair<Object, GenericError>>() {

                public void call(Subscriber<? super Pair<Object, GenericError>> subscriber) {

                    GenericError genericError = new GenericError();
                    subscriber.onNext(new Pair<Object, GenericError>(null, genericError));
                }
            });
        }

        // Reached only after parsing succeeded. Values are stored under slot pos before the
        // follow-up request.
        AppSettings.getInstance(this.context).setApiKey(apiKey,pos, false);
        AppSettings.getInstance(this.context).setApiSecret(secretKey,pos, false);
        AppSettings.getInstance(this.context).setPassphrase(passphrase,pos, false);
        return getRecentPrices(apiKey, secretKey, passphrase,pos);
    }

    public String getOrderSide(String orderId) {
        return generateClientOrderId("", orderId, -1);
    }

    /**
     * Uses the stored key, secret and passphrase, not ones supplied by the caller.
     */
    public Observable closeAllPositions(ArrayList<ClosePositionRequest> positions, String orderType)
    {
        String credMode = orderType;
        if( credMode == null || credMode.isEmpty()) credMode = AppSettings.getInstance(context).getTradingMode();

        String apiKey = AppSettings.getInstance(context).getApiKey();
        String apiSecret = AppSettings.getInstance(context).getApiSecret();
        String passphrase = AppSettings.getInstance(context).getPassphrase();
        return requestCloseAllPositions(positions, orderType, apiKey, apiSecret, passphrase);
    }

    public Observable updateStopPrice(final double newStop, final String currId, final String currPegType) {
        return Observable.create(new Observable.OnSubscribe<Object>() {

            public void call(final Subscriber<? super Object> subscriber) {
            }
        });
    }

    /**
     * Same as connectWithCredentials, except the values are stored through the Alt setters for
     * slot pos.
     */
    public Observable connectFuturesWithCredentials( String credsJson, int pos )
    {

        String apiKey = "";
        String secretKey = "";
        String passphrase = "";
        boolean validToken = true;
        try
        {
            JSONObject objTicker = new JSONObject(credsJson);

            boolean isQr = false;
            if(credsJson.contains("comment"))
            {
                String authType = objTicker.getString("comment");
                if( authType != null && authType.equalsIgnoreCase("qr_web") )
                    isQr = true;
            }

            if( credsJson.contains("apiKey") && credsJson.contains("secretKey"))
            {
                apiKey = objTicker.getString("apiKey");
                secretKey = objTicker.getString("secretKey");
                if(isQr)
                {
                    apiKey = apiKey.substring(apiKey.length() - 6) + apiKey.substring(0, apiKey.length() - 6);
                    StringBuffer buffer = new StringBuffer(apiKey);
                    String reverseKey = buffer.reverse().toString();

                    secretKey = secretKey.substring(secretKey.length() - 8) + secretKey.substring(0, secretKey.length() - 8);
                    StringBuffer buffer2 = new StringBuffer(secretKey);
                    String reverseSecret = buffer2.reverse().toString();
                    passphrase = objTicker.getString("passphrase");

                    apiKey = reverseKey;
                    secretKey = reverseSecret;
                }
            }
            else
            {
                validToken = false;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            validToken = false;
        }

        if( !validToken )
        {
            return Observable.create(new Observable.OnSubscribe<Pair<Object, GenericError>>() {

                public void call(Subscriber<? super Pair<Object, GenericError>> subscriber) {

                    GenericError genericError = new GenericError();
                    subscriber.onNext(new Pair<Object, GenericError>(null, genericError));
                }
            });
        }

        AppSettings.getInstance(this.context).setApiKey(apiKey,pos, true);
        AppSettings.getInstance(this.context).setApiSecret(secretKey,pos, true);
        AppSettings.getInstance(this.context).setPassphrase(passphrase,pos, true);
        return  getChartHistory(apiKey, secretKey, passphrase,pos);

    }

    /**
     * lastRefreshTime is added to the local clock as a millisecond offset. For example, local 1000
     * plus offset 250 gives "1250". The same string is used both in the signature and in the
     * request.
     */
    public String getServerTimestamp() {
        return FormatUtils.formatLongPlainValue(System.currentTimeMillis() + lastRefreshTime);
    }

    public Observable requestCloseAllPositions(final ArrayList<ClosePositionRequest> closePositionRequests, String orderType, final String apiKey, final String apiSecret, final String passphrase) {

        return Observable.create(new Observable.OnSubscribe<CloseAllPositionsResponse>() {

            public void call(final Subscriber<? super CloseAllPositionsResponse> subscriber) {

                try
                {
                    FirebaseCrashlytics.getInstance().log("OrdersRepository requestCloseAllPositions");

                    final CompositeSubscription compositeSubscription = new CompositeSubscription();
                    ArrayList observables = new ArrayList();

                    Iterator<ClosePositionRequest> it = closePositionRequests.iterator();
                    for( int i4 = 0; it.hasNext(); i4++) {

                        final ClosePositionRequest closePositionRequest = it.next();

                        // With the delay below, the third position (i4 = 2) is subscribed 2000 ms
                        // after the first.
                        Observable currObservable = closePosition(closePositionRequest);
                        // one request per second
                        observables.add( currObservable.delaySubscription( i4*1000, TimeUnit.MILLISECONDS) );
                    }
                    // zip emits only after every close observable has emitted once. With an empty
                    // request list it completes without onNext, and onCompleted below forwards
                    // nothing.
                    Observable zipParajolas = Observable.zip(observables, new FuncN<ArrayList>()
                    {
                        public ArrayList call(Object... args) {
                            ArrayList arrayList = new ArrayList();
                            for (Object arg : args) {
                                // Each result is cast to Pair. A ClassCastException raised here
                                // ends up in onError.
                                Pair<?, ?> pair = (Pair<?, ?>) arg;

                                arrayList.add(pair);
                            }
                            return arrayList;
                        }
                    });

                    // The work runs on the io scheduler and results arrive on the main thread.
                    compositeSubscription.add(zipParajolas.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<Pair<GenericError, CancelOrderResponse>>>() {

                        public void onCompleted() {
                        }

                        // Any error, including an HttpException, is reported as null followed by
                        // onCompleted, and all tracked subscriptions are released.
                        public void onError(Throwable e) {
                            GenericError genericError = new GenericError();
                            boolean isNetError = e instanceof HttpException;
                            subscriber.onNext( null);
                            subscriber.onCompleted();
                            compositeSubscription.unsubscribe();
                        }

                        public void onNext(ArrayList<Pair<GenericError, CancelOrderResponse>> arrayList) {
                            if (arrayList != null) {
                                Iterator<Pair<GenericError, CancelOrderResponse>> it = arrayList.iterator();
                                while (it.hasNext()) {
                                    Pair<GenericError, CancelOrderResponse> next = it.next();
                                    if (next.second != null) {
                                        subscriber.onNext(null);
                                        subscriber.onCompleted();
                                    }
                                }
                                subscriber.onNext(new CloseAllPositionsResponse());
                                subscriber.onCompleted();
                                return;
                            }
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    }));
                }
                catch (Exception e)
                {
                    FirebaseCrashlytics.getInstance().log("OrdersRepository requestCloseAllPositions Exception");
                    FirebaseCrashlytics.getInstance().recordException(e);

                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }

            }
        });

    }

    /**
     * Uses the stored credentials, with no forced symbol and slot -1.
     */
    public Observable placeOpenOrder(OpenOrderResponse orderResponse, double d, double d2, double d3, double d4, double d5, double d6, double d7, String orderType) {

        String credMode = orderType;
        if( credMode == null || credMode.isEmpty()) credMode = AppSettings.getInstance(context).getTradingMode();

        String apiKey = AppSettings.getInstance(context).getApiKey();
        String apiSecret = AppSettings.getInstance(context).getApiSecret();
        String passphrase = AppSettings.getInstance(context).getPassphrase();

        return this.buildOpenOrder(orderResponse, d, d2, d3, d4, d5, d6, d7, orderType, apiKey, apiSecret, passphrase, null, -1);
    }

    /**
     * Requires a "passphrase" name in the text as well, unlike the other credential parsers.
     */
    public Observable validateCredentials(String credsJson) {
        String apiKey = "";
        String secretKey = "";
        String passphrase = "";
        boolean validToken = true;
        try
        {
            JSONObject objTicker = new JSONObject(credsJson);

            boolean isQr = false;
            if(credsJson.contains("comment"))
            {
                String authType = objTicker.getString("comment");
                if( authType != null && authType.equalsIgnoreCase("qr_web") )
                    isQr = true;
            }

            if (credsJson.contains("apiKey") && credsJson.contains("secretKey") && credsJson.contains("passphrase") )
            {
                apiKey = objTicker.getString("apiKey");
                secretKey = objTicker.getString("secretKey");

                // Plain credentials are stored with an empty passphrase and marked valid, and
                // (true, null) is emitted without any network request.
                if(!isQr) {
                    AppSettings.getInstance(context).setApiKey(apiKey);
                    AppSettings.getInstance(context).setApiSecret(secretKey);
                    AppSettings.getInstance(context).setPassphrase("");
                    AppSettings.getInstance(context).setCredentialsValid(true);

                    Observable<Pair<Boolean, GenericError>> observableGroup = Observable.create(new Observable.OnSubscribe<Pair<Boolean, GenericError>>() {

                        public void call(Subscriber<? super Pair<Boolean, GenericError>> subscriber) {

                            subscriber.onNext(new Pair<Boolean, GenericError>(Boolean.valueOf(true), null));

                            OrdersRepository.getInstance(OrdersRepository.this.context).setSessionActive(false);
                        }
                    });
                    return observableGroup;
                }
                else
                {
                    // If the secret is too short, the key has already been decoded by the time the
                    // exception is thrown, so a decoded key can be paired with a raw secret.
                    try {
                        apiKey = apiKey.substring(apiKey.length() - 6) + apiKey.substring(0, apiKey.length() - 6);
                        StringBuffer buffer = new StringBuffer(apiKey);
                        apiKey = buffer.reverse().toString();

                        secretKey = secretKey.substring(secretKey.length() - 8) + secretKey.substring(0, secretKey.length() - 8);
                        StringBuffer buffer2 = new StringBuffer(secretKey);
                        secretKey = buffer2.reverse().toString();
                        passphrase = objTicker.getString("passphrase");
                    } catch (Exception e) {
                        // keep the values read so far
                    }
                }
            }
            else
            {
                validToken = false;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            validToken = false;
        }

        if( !validToken )
        {
            return Observable.create(new Observable.OnSubscribe<Pair<Boolean, GenericError>>() {

                public void call(Subscriber<? super Pair<Boolean, GenericError>> subscriber) {

                    GenericError genericError = new GenericError();
                    subscriber.onNext(new Pair<Boolean, GenericError>(Boolean.valueOf(false), genericError));
                }
            });
        }
        else {
            // Only QR credentials, or plain ones that lack the stored path, reach this check;
            // plain credentials return earlier.
            return getOrderTicker(apiKey, secretKey,passphrase);
        }
    }

    /**
     * Uses the stored credentials, with no forced symbol and slot -1.
     */
    public Observable closePosition(ClosePositionRequest closePositionRequest) {
        String credMode = AppSettings.getInstance(context).getTradingMode();

        String apiKey = AppSettings.getInstance(context).getApiKey();
        String apiSecret = AppSettings.getInstance(context).getApiSecret();
        String passphrase = AppSettings.getInstance(context).getPassphrase();

        return closePositionWithParams(closePositionRequest, apiKey, apiSecret, passphrase, null, -1);
    }

    public Observable buildOpenOrder(final OpenOrderResponse orderResponse, final double inversePrice, final double openPrice, final double sizeUsdt, final double tp, final double pegPrice, final double stopLimitPrice, final double stopPrice, final String orderType, final String apiKey, final String apiSecret, final String passphrase, final String symbolForced, final int pos) {

        return Observable.create(new Observable.OnSubscribe<Object>() {

            public void call(final Subscriber<? super Object> subscriber) {
            }
        });
    }

}
