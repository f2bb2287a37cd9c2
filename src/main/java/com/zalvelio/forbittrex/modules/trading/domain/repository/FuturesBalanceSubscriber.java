/*
 * Turns the futures account-overview reply into a BrokerInfoItem, saves it in BrokerInfoStore
 * under the futures mode and emits it as a Pair with a null error. Every path (success, null reply
 * or failure) ends with onNext and onCompleted and never onError, so callers read failures from
 * the Pair's second element. The API key, account index and repository come from the
 * FuturesBalanceOnSubscribe that created this subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesBalanceResponse;

import network.NetworkMonitor;
import settings.AppSettings;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

class FuturesBalanceSubscriber extends Subscriber {
    final FuturesBalanceOnSubscribe onSubscribe;
    final Subscriber subscriber;

    FuturesBalanceSubscriber(FuturesBalanceOnSubscribe onSubscribe, Subscriber subscriber) {
        this.onSubscribe = onSubscribe;
        this.subscriber = subscriber;
    }

    public void handleResponse(KUCFuturesBalanceResponse response) {
        if (response != null) {
            BrokerInfoItem info = new BrokerInfoItem();
            String key = onSubscribe.apiKey;
            // Only the last seven characters of the key are kept as its id, so a key ending
            // "abc1234" stores "abc1234".
            info.setApiKeyId(key.substring(key.length() - 7));
            info.setAccountIndex(onSubscribe.accountIndex);

            // All-brokers mode allows every account. Account 0 follows the spot setting. Higher
            // indexes are allowed up to and including getMaxAccounts, so a max of 3 allows index 3
            // but not 4. Otherwise the flag keeps the item's default.
            if (AppSettings.getInstance(OrdersRepository.getAppContext(onSubscribe.repository)).isAllBrokersEnabled()) {
                info.setBrokerAllowed(true);
            } else if (onSubscribe.accountIndex == 0) {
                info.setBrokerAllowed(AppSettings.getInstance(OrdersRepository.getAppContext(onSubscribe.repository)).isSpotEnabled());
            } else {
                int max = AppSettings.getInstance(OrdersRepository.getAppContext(onSubscribe.repository)).getMaxAccounts();
                if (onSubscribe.accountIndex <= max) {
                    info.setBrokerAllowed(true);
                }
            }

            // These flags are fixed for this path: spot is off, futures is on and marked as rebate
            // and new, and the keys are marked valid because the call returned a reply.
            info.setSpotEnabled(false);
            info.setSpotIsRebate(false);
            info.setSpotIsNew(false);
            info.setFuturesEnabled(true);
            info.setFuturesIsRebate(true);
            info.setFuturesIsNew(true);
            info.setWrongKeys(false);

            // The item is saved before emitting, so the store already holds it when the caller
            // receives it.
            BrokerInfoStore.getInstance(OrdersRepository.getAppContext(onSubscribe.repository)).save(info, "FUTURES");

            subscriber.onNext(new Pair<>(info, null));
            subscriber.onCompleted();
        } else {
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();
        }
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        GenericError error = new GenericError();
        // When offline, the message is the localized connection error. When online, an HTTP
        // error's body is parsed as JSON and its msg field is used; any parse failure leaves the
        // message unset.
        if (NetworkMonitor.getInstance(OrdersRepository.getAppContext(onSubscribe.repository)).isConnected()) {
            if (throwable instanceof HttpException) {
                try {
                    JSONObject obj = new JSONObject(((HttpException) throwable).response().errorBody().string());
                    error.setMessage(obj.getString("msg"));
                } catch (Exception e) {
                }
            }
        } else {
            error.setMessage(OrdersRepository.getAppContext(onSubscribe.repository).getString(R.string.connection_error));
        }
        subscriber.onNext(new Pair<>(null, error));
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object object) {
        handleResponse((KUCFuturesBalanceResponse) object);
    }
}
