/*
 * Turns the balance reply into a BrokerInfoItem for the account index BalanceOnSubscribe was built
 * with, saves it and forwards a Pair of item and error to the waiting subscriber. Every outcome,
 * success or failure, is sent as onNext followed by onCompleted, so the downstream onError is
 * never called here. The upstream onCompleted does nothing because the downstream stream has
 * already been closed by then.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGBalanceResponse;

import org.json.JSONObject;

import rx.Subscriber;

import network.NetworkMonitor;
import settings.AppSettings;

class BalanceSubscriber extends Subscriber {

    final BalanceOnSubscribe balanceOnSubscribe;
    final Subscriber subscriber;

    BalanceSubscriber(BalanceOnSubscribe balanceOnSubscribe, Subscriber subscriber) {
        this.balanceOnSubscribe = balanceOnSubscribe;
        this.subscriber = subscriber;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        // When the device is connected and the failure is an HTTP error, the message is read from
        // the msg field of the JSON error body. A body that can't be read or parsed leaves the
        // error without a message. When offline, the localised connection error is used instead.
        final GenericError error = new GenericError();
        if(NetworkMonitor.getInstance(OrdersRepository.getAppContext(balanceOnSubscribe.repository)).isConnected())  {
            if(throwable instanceof retrofit2.adapter.rxjava.HttpException){
                try {
                    retrofit2.adapter.rxjava.HttpException response = (retrofit2.adapter.rxjava.HttpException)throwable;
                    error.setMessage((new JSONObject(response.response().errorBody().string())).getString("msg"));
                } catch (Exception e) {

                }
            }
        } else {
            error.setMessage(OrdersRepository.getAppContext(balanceOnSubscribe.repository).getString(R.string.connection_error));
        }

        subscriber.onNext(new Pair<>(null, error));
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object response) {
        handleBalance((BTGBalanceResponse) response);
    }

    public void handleBalance(BTGBalanceResponse response) {
        if(response != null) {
            final BrokerInfoItem item = new BrokerInfoItem();

            final String key = balanceOnSubscribe.apiKey;
            // Only the last seven characters of the key are kept as its id; for example, a
            // 20-character key yields characters 13 to 19. The key therefore needs at least seven
            // characters.
            final String keySubstring = key.substring(key.length() - 7);
            item.setApiKeyId(keySubstring);

            item.setAccountIndex(balanceOnSubscribe.accountIndex);

            boolean allAccountsFeature = AppSettings.getInstance(OrdersRepository.getAppContext(balanceOnSubscribe.repository)).isAllBrokersEnabled();
            // With the all-brokers setting on, every account index is allowed. Otherwise index 0
            // follows the spot setting, and higher indices are allowed only up to getMaxAccounts.
            // For example, with a maximum of 2, index 2 is allowed, while index 3 keeps the item's
            // default.
            if(allAccountsFeature) {
                item.setBrokerAllowed(true);
            } else {
                if(balanceOnSubscribe.accountIndex == 0) {
                    item.setBrokerAllowed(AppSettings.getInstance(OrdersRepository.getAppContext(balanceOnSubscribe.repository)).isSpotEnabled());
                } else {
                    int maxAccIndex = AppSettings.getInstance(OrdersRepository.getAppContext(balanceOnSubscribe.repository)).getMaxAccounts();
                    if (balanceOnSubscribe.accountIndex <= maxAccIndex) {
                        item.setBrokerAllowed(true);
                    }
                }
            }

            // The capability flags are fixed values and do not depend on the reply's content;
            // withdraw is the one reported as unsupported.
            item.setSpotEnabled(true);
            item.setMarginSupported(true);
            item.setFuturesEnabled(true);
            item.setStopOrdersSupported(true);
            item.setOrderBookSupported(true);
            item.setOpenOrdersSupported(true);
            item.setWithdrawSupported(false);

            // The item is saved under the EXCHANGE mode before it is emitted, so BrokerInfoStore
            // already holds it when the subscriber receives it.
            BrokerInfoStore.getInstance(OrdersRepository.getAppContext(balanceOnSubscribe.repository)).save(item, "EXCHANGE");

            subscriber.onNext(new Pair<>(item, null));
            subscriber.onCompleted();
        } else {
            // A null reply is reported as an error pair with no message.
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();

            return;
        }
    }
}
