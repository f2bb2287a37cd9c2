// Stand-in for appunite's websockets-rxjava (com.appunite:websockets-rxjava-okhttp3, not served
// here): an OkHttp WebSocket seen as an RxJava 1 Observable of RxEvents. Subscribing connects;
// the socket's opening, text messages and end (closed by the server or failed) come as
// RxEventConnected, RxEventStringMessage and RxEventDisconnected, the last one followed by
// onCompleted; unsubscribing closes the socket.
package com.appunite.websocket.rx;

import com.appunite.websocket.rx.messages.RxEvent;
import com.appunite.websocket.rx.messages.RxEventConnected;
import com.appunite.websocket.rx.messages.RxEventDisconnected;
import com.appunite.websocket.rx.messages.RxEventStringMessage;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import rx.Observable;
import rx.Subscriber;
import rx.subscriptions.Subscriptions;

public class RxWebSockets {

    private final OkHttpClient client;
    private final Request request;

    public RxWebSockets(OkHttpClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    public Observable<RxEvent> webSocketObservable() {
        return Observable.create(new Observable.OnSubscribe<RxEvent>() {
            @Override
            public void call(final Subscriber<? super RxEvent> subscriber) {
                // This listener has no byte-message override, so binary frames are dropped,
                // whereas the real library emits them as binary-message events.
                final WebSocket webSocket = client.newWebSocket(request, new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        if (!subscriber.isUnsubscribed())
                            subscriber.onNext(new RxEventConnected(webSocket));
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        if (!subscriber.isUnsubscribed())
                            subscriber.onNext(new RxEventStringMessage(webSocket, text));
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        webSocket.close(code, null);
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        end(new IOException("Closed by server: " + code + " " + reason));
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        end(t);
                    }

                    private void end(Throwable cause) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(new RxEventDisconnected(cause));
                            subscriber.onCompleted();
                        }
                    }
                });
                subscriber.add(Subscriptions.create(() -> webSocket.close(1000, "Unsubscribed")));
            }
        });
    }
}
