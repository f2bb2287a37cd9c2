/*
 * Checks whether an API key works for one market and reports the result as a single APIKeyStatus.
 * A missing key or secret, an unrecognised market, or a request that could not be built yields a
 * false status at once. Otherwise a signed account request is sent, and a market-specific balance
 * subscriber turns its reply into the status for the same downstream subscriber. The market is the
 * label when one is set and the app's trading mode otherwise, and every branch ends with
 * onCompleted after its single status.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import settings.AppSettings;

import com.zalvelio.forbittrex.modules.settings.domain.model.APIKeyStatus;

import rx.Observable;
import rx.Subscriber;

/**
 * Checks API key status depending on market type.
 */
class ApiKeyStatusSubscribe implements Observable.OnSubscribe {

    /**
     * Credentials and identity for the one check; keyId and label are copied into every status
     * emitted here or by the balance subscribers.
     */
    final String apiKey;
    final String secret;
    final int keyId;
    final String label;
    final String passphrase;
    final OrdersRepository repository;

    ApiKeyStatusSubscribe(OrdersRepository repository,
                          String apiKey,
                          String secret,
                          int keyId,
                          String label,
                          String passphrase)
    {
        this.repository = repository;
        this.apiKey = apiKey;
        this.secret = secret;
        this.keyId = keyId;
        this.label = label;
        this.passphrase = passphrase;
    }

    @Override
    public void call(Object subscriberObj) {
        // The raw OnSubscribe type passes an Object, so the cast assumes an rx Subscriber.
        Subscriber subscriber = (Subscriber) subscriberObj;
        fetchApiKeyStatus(subscriber);
    }

    public void fetchApiKeyStatus(Subscriber subscriber)
    {
        // Without both key and secret no request can be signed, so the key is reported invalid
        // without any network call.
        if (apiKey == null || apiKey.isEmpty() || secret == null || secret.isEmpty()) {
            subscriber.onNext(new APIKeyStatus(keyId, label, false));
            subscriber.onCompleted();
            return;
        }

        String market;
        // The label doubles as the market selector; since the comparisons below ignore case, a
        // label of "margin" takes the MARGIN branch.
        if (label == null || label.isEmpty()) {
            market = AppSettings.getInstance(OrdersRepository.getAppContext(repository)).getTradingMode();
        } else {
            market = label;
        }

        if ("EXCHANGE".equalsIgnoreCase(market)) {

            // The same timestamp goes into the signed string and into the request, so both must
            // come from this one call.
            String ts = repository.getServerTimestamp();
            String path = "https://api.bitget.com/api/v2/accounts";

            // The signed string is timestamp, method and path joined with no separators.
            String sign = OrdersRepository.signRequest(ts + "GET/api/v1/accounts", secret);

            Observable obs =
                    repository.selectApi(true).getAccounts(apiKey, sign, ts, passphrase, path);

            // With no observable no request is made, so a false status is sent to keep the
            // subscriber from waiting.
            if (obs != null) {
                obs.subscribe(new KucoinBalanceSubscriber(this, subscriber));
            } else {
                subscriber.onNext(new APIKeyStatus(keyId, label, false));
                subscriber.onCompleted();
            }

        } else if ("MARGIN".equalsIgnoreCase(market)) {

            String ts = repository.getServerTimestamp();
            String path = "https://api.bitget.com/api/v2/margin/account";

            String sign = OrdersRepository.signRequest(ts + "GET/api/v1/margin/account", secret);

            Observable obs =
                    repository.selectApi(true).getKucoinMarginBalance(apiKey, sign, ts, passphrase, path);

            if (obs != null) {
                obs.subscribe(new KucoinMarginBalanceSubscriber(this, subscriber));
            } else {
                subscriber.onNext(new APIKeyStatus(keyId, label, false));
                subscriber.onCompleted();
            }

        } else if ("FUTURES".equalsIgnoreCase(market)) {

            String ts = repository.getServerTimestamp();
            String path = "https://api.bitget.com/api/v2/account-overview?currency=XBT";

            String sign = OrdersRepository.signRequest(ts + "GET/api/v1/account-overview?currency=XBT", secret);

            Observable obs =
                    repository.selectApi(true).fetchAccountOverview(apiKey, sign, ts, passphrase, path);

            if (obs != null) {
                obs.subscribe(new KucoinFuturesBalanceSubscriber(this, subscriber));
            } else {
                subscriber.onNext(new APIKeyStatus(keyId, label, false));
                subscriber.onCompleted();
            }
        } else {
            // Any market other than the three handled is reported as not working.
            subscriber.onNext(new APIKeyStatus(keyId, label, false));
            subscriber.onCompleted();
        }
    }

}
