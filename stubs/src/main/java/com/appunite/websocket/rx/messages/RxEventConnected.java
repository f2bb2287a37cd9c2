// Stand-in for appunite websockets-rxjava's RxEventConnected (not served here): the socket is
// open; sender() sends on it.
package com.appunite.websocket.rx.messages;

import okhttp3.WebSocket;

public class RxEventConnected extends RxEvent {

    private final WebSocket sender;

    public RxEventConnected(WebSocket sender) {
        this.sender = sender;
    }

    public WebSocket sender() {
        return sender;
    }

    @Override
    public String toString() {
        return "ConnectedEvent{}";
    }
}
