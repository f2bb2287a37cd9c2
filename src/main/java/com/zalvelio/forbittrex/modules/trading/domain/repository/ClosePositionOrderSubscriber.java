/*
 * Handles the reply to a close-position order and sends the downstream subscriber a Pair of
 * ClosePositionResponse and GenericError. On success it builds the response and, depending on app
 * settings, tracks the order, registers it for sync, saves it to history and maps the strategy id
 * to the order id. On failure it pairs a null response with an error. A network error gives a
 * connection message when offline. An HTTP error with code 429000 pings the socket and schedules
 * ClosePositionRetryTask to place the order again through the parent. Any other HTTP error has its
 * "msg" translated by ErrorTranslateSubscriber, which then emits.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import app.util.FormatUtils;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGCreateOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;


import network.NetworkMonitor;
import settings.AccountManager;
import settings.AppSettings;
import preferences.ConsentSettings;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

import analytics.AppsFlyerHelper;

import translation.Translator;

class ClosePositionOrderSubscriber extends Subscriber {

    /**
     * Order details used only for tracking, sync and history records after a successful close.
     */
    final String symbol;
    final String productType;
    /**
     * Downstream subscriber; a retry reuses it, so the result of the later attempt reaches the
     * same caller.
     */
    final Subscriber subscriber;
    /**
     * Supplies the repository, the original request, the sequence number and the placeOrder entry
     * point used by the retry.
     */
    final ClosePositionOnSubscribe parent;
    final String clientPrefix;
    final String marginCoin;
    final String marginMode;
    final String side;
    final String orderType;
    final String strategyId;
    final String reference;

    ClosePositionOrderSubscriber(
            ClosePositionOnSubscribe parent,
            Subscriber subscriber,
            String symbol,
            String productType,
            String clientPrefix,
            String marginCoin,
            String marginMode,
            String side,
            String orderType,
            String strategyId,
            String reference
    )
    {
        this.parent = parent;
        this.subscriber = subscriber;
        this.symbol = symbol;
        this.productType = productType;
        this.clientPrefix = clientPrefix;
        this.marginCoin = marginCoin;
        this.marginMode = marginMode;
        this.side = side;
        this.orderType = orderType;
        this.strategyId = strategyId;
        this.reference = reference;
    }

    @Override
    public void onNext(Object o)
    {
        // The cast assumes the upstream observable emits order responses.
        handleOrderResponse((BTGCreateOrderResponse) o);
    }

    @Override
    public void onError(Throwable throwable)
    {
        // Starts with no message; it is sent as-is for non-HTTP errors and for error bodies that
        // cannot be read.
        GenericError error = new GenericError();

        // Connectivity is checked first, so an offline device gets the localized connection
        // message instead of an attempt to parse a body.
        if (NetworkMonitor.getInstance(OrdersRepository.getAppContext(parent.repository)).isConnected())
        {
            if (throwable instanceof HttpException)
            {
                try
                {
                    Response response = ((HttpException) throwable).response();
                    // The error body must be JSON with string "msg" and "code" fields; a missing
                    // field makes getString throw, which lands in the catch below.
                    String originalMessage = response.errorBody().string();

                    JSONObject objectResponse = new JSONObject(originalMessage);
                    String mappedMessage = objectResponse.getString("msg");
                    String codeError = objectResponse.getString("code");

                    // Rate limited: retry the order after a short delay
                    if (codeError != null &&
                            codeError.equalsIgnoreCase("429000") &&
                            OrdersRepository.isConnectionHealthy(parent.repository))
                    {
                        // Nothing is emitted on this path; after 2000 ms the retry task places the
                        // order again, and that attempt emits through the same subscriber.
                        OrdersRepository.pingSocket(parent.repository);
                        OrdersRepository.scheduleRetry(new ClosePositionRetryTask(this), 2000);
                    }
                    else
                    {
                        String accountType = AccountManager.getInstance(OrdersRepository.getAppContext(parent.repository)).getLanguageCode();
                        String lang = "en";
                        // ErrorTranslateSubscriber emits the translated message, or mappedMessage
                        // when the translation is empty or fails.
                        Observable errorObservable =
                                Translator.getInstance(OrdersRepository.getAppContext(parent.repository))
                                        .translate(mappedMessage, lang, accountType);

                        if (errorObservable != null)
                        {
                            errorObservable.subscribe(
                                    new ErrorTranslateSubscriber(this, mappedMessage)
                            );
                        }
                    }
                }
                catch (Exception e)
                {
                    // Reached if the body cannot be read or parsed, or if any later step in this
                    // block throws; the caller gets an error with no message.
                    subscriber.onNext(new Pair<ClosePositionResponse, GenericError>(null, error));
                    subscriber.onCompleted();
                }
            }
            else
            {
                subscriber.onNext(new Pair<ClosePositionResponse, GenericError>(null, error));
                subscriber.onCompleted();
            }
        }
        else
        {
            error.setMessage(
                    OrdersRepository.getAppContext(parent.repository)
                            .getString(R.string.connection_error)
            );
            subscriber.onNext(new Pair<ClosePositionResponse, GenericError>(null, error));
            subscriber.onCompleted();
        }
    }

    @Override
    public void onCompleted() {}

    public void handleOrderResponse(BTGCreateOrderResponse response)
    {
        // On each path exactly one of these ends up non-null: result on success, error on a failed
        // or missing response.
        ClosePositionResponse result = null;
        GenericError error = null;

        if (response != null)
        {
            if (response.isSuccess())
            {
                result = new ClosePositionResponse();

                // Without exchange info the tracking, sync and history steps are skipped, but the
                // response is still returned as a success.
                ExchangeInfoItem info = parent.repository.getExchangeInfo(symbol, productType);

                if (info != null)
                {
                    String pTrade = info.getTradingMarket();
                    String pBase = info.getMarket();
                    // The exchange order id is prefixed, so prefix "cp_" and order id "123" give
                    // "cp_123".
                    String clientOrderId =
                            clientPrefix + response.getData().getOrderId();

                    AppsFlyerHelper.getInstance().setCustomerUserId(
                            AppSettings.getInstance().getUserId()
                    );


                    // trackOrder runs only when all three flags are true; under managed consent,
                    // the consent grant replaces the event flag as the second condition.
                    boolean gUnplaced = AppSettings.getInstance(OrdersRepository.getAppContext(parent.repository)).isTrackingEnabled();
                    boolean bManual = (AppSettings.getInstance(OrdersRepository.getAppContext(parent.repository))).isEventFlagEnabled();

                    if (AppSettings.getInstance(OrdersRepository.getAppContext(parent.repository)).isConsentManaged()) {
                        bManual = ConsentSettings.getInstance(OrdersRepository.getAppContext(parent.repository)).isConsentGranted();
                    }

                    boolean bConfirm = AppSettings.getInstance(OrdersRepository.getAppContext(parent.repository)).isOrderTrackingEnabled();

                    if (gUnplaced && bManual && bConfirm) {
                        OrderEventTracker
                                .getInstance(OrdersRepository.getAppContext(parent.repository))
                                .trackOrder(
                                        pTrade,
                                        pBase,
                                        symbol,
                                        marginCoin,
                                        marginMode,
                                        side.toLowerCase(),
                                        clientOrderId,
                                        productType
                                );
                    }

                    // Registering for sync needs both tracking and order sync turned on.
                    if (AppSettings.getInstance(OrdersRepository.getAppContext(parent.repository)).isTrackingEnabled() &&
                            (AppSettings.getInstance(OrdersRepository.getAppContext(parent.repository))).isOrderSyncEnabled()) {
                        String orderId = response.getData().getOrderId();
                        TradingRepository2
                                .getInstance(OrdersRepository.getAppContext(parent.repository))
                                .registerOrder(orderId, productType, symbol, orderType, FormatUtils.truncateToSeven(parent.request.getSymbol()));
                    }

                    if (AppSettings.getInstance(OrdersRepository.getAppContext(parent.repository)).isOrderHistoryEnabled() &&
                            AppSettings.getInstance(OrdersRepository.getAppContext(parent.repository)).isTrackingEnabled()) {

                        String orderId = response.getData().getOrderId();
                        // A non-negative sequence stores the record under the strategy id instead
                        // of the exchange id, so sequence 0 keys it by strategyId and -1 by
                        // orderId.
                        String order = (parent.sequence >= 0) ? strategyId : orderId;

                        OrderRecordStore
                                .getInstance(OrdersRepository.getAppContext(parent.repository))
                                .saveOrder(
                                        order,
                                        symbol,
                                        productType,
                                        side,
                                        orderType,
                                        marginCoin,
                                        marginMode,
                                        reference,
                                        parent.sequence
                                );

                    }
                }

                // The id mapping is saved whenever the sequence is non-negative, even when
                // exchange info was missing.
                if (parent.sequence >= 0) {
                    String orderId = response.getData().getOrderId();
                    AppSettings
                            .getInstance(OrdersRepository.getAppContext(parent.repository))
                            .saveOrderIdMapping(strategyId, orderId, parent.sequence);
                }
            }
            else
            {
                // The exchange's own message is passed on untranslated.
                error = new GenericError();
                error.setMessage(response.getMsg());
            }
        }
        else
        {
            // A null reply becomes an error with no message.
            error = new GenericError();
        }

        // One Pair followed by completion ends every response path.
        subscriber.onNext(new Pair<ClosePositionResponse, GenericError>(result, error));
        subscriber.onCompleted();
    }
}
