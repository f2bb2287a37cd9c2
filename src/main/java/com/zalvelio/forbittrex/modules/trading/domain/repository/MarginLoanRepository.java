/*
 * Borrows a coin on the margin account or repays its debt, through one signed JSON POST per call.
 * Both borrow and repay go through post and differ only in the endpoint path. post builds the
 * body, signs it with the stored API secret and the server timestamp from OrdersRepository, and
 * sends it through that repository's API. The reply becomes one emission followed by completion:
 * null when a response arrives, otherwise a GenericError.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIResponseBaseObject;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.adapter.rxjava.HttpException;
import rx.Observable;
import rx.Subscriber;
import settings.AppSettings;

/**
 * Loans of the crossed-margin account (the wallet the margin balances come from, in KuCoin's style like
 * OrdersRepository's margin account call): borrowing a coin and repaying its debt, signed with the stored API key.
 * Each observable emits null on success or the GenericError (with the server's message) on failure.
 */
public class MarginLoanRepository {

    private static MarginLoanRepository instance;

    private final Context context;

    private MarginLoanRepository(Context context) {
        // Uses the application context when there is one, so the long-lived singleton does not
        // hold a shorter-lived context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first caller's context is kept. Later calls return the same instance and ignore
     * their argument.
     */
    public static synchronized MarginLoanRepository getInstance(Context context) {
        if (instance == null) {
            instance = new MarginLoanRepository(context);
        }
        return instance;
    }

    public Observable<GenericError> borrow(String currency, double size) {
        return post("/margin/borrow", currency, size);
    }

    public Observable<GenericError> repay(String currency, double size) {
        return post("/margin/repay/all", currency, size);
    }

    private Observable<GenericError> post(final String path, final String currency, final double size) {
        // Nothing is sent until subscription, and each new subscription sends a new request.
        return Observable.create(new Observable.OnSubscribe<GenericError>() {
            @Override
            public void call(final Subscriber<? super GenericError> subscriber) {
                AppSettings settings = AppSettings.getInstance(context);
                OrdersRepository repository = OrdersRepository.getInstance(context);
                JSONObject body = new JSONObject();
                try {
                    body.put("currency", currency);
                    // Rounds down to 8 decimals in plain notation. For example, 0.123456789
                    // becomes "0.12345678" and 1e-8 becomes "0.00000001", never an exponent form.
                    body.put("size", BigDecimal.valueOf(size).setScale(8, RoundingMode.DOWN).toPlainString());
                    body.put("type", "FOK");
                } catch (Exception e) {
                }
                // As for the margin account, the signed path is the v1 uri and the requested one the v2 path.
                String params = body.toString().replace("\n", "");
                String timestamp = repository.getServerTimestamp();
                // The signature covers the exact params string that is sent as the body, so the
                // signed text and the sent body must stay the same string.
                String signature = OrdersRepository.signRequest(timestamp + "POST" + "/api/v1" + path + params, settings.getApiSecret());
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), params);
                repository.selectApi(true).postKucoinSignedBody(settings.getApiKey(), signature, timestamp, settings.getPassphrase(),
                        "https://api.bitget.com/api/v2" + path, requestBody).subscribe(new Subscriber<KUCAPIResponseBaseObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError error = new GenericError();
                        try {
                            if (e instanceof HttpException) {
                                // The message is taken from the "msg" field of the error body. A
                                // non-HTTP failure, or a body that cannot be read, leaves the
                                // message unset.
                                error.setMessage(new JSONObject(((HttpException) e).response().errorBody().string()).getString("msg"));
                            }
                        } catch (Exception ignored) {
                        }
                        // Failures are delivered as a value rather than through onError, so the
                        // caller always gets exactly one item and then completion.
                        subscriber.onNext(error);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onNext(KUCAPIResponseBaseObject response) {
                        // Null means success; a GenericError means there was no response.
                        subscriber.onNext(response == null ? new GenericError() : null);
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }
}
