// Stand-in for appunite websockets-rxjava's RxEventStringMessage (not served here): a text
// message received on the socket.
package com.appunite.websocket.rx.messages;

import okhttp3.WebSocket;

public class RxEventStringMessage extends RxEvent {

    private final WebSocket sender;
    private final String message;

    public RxEventStringMessage(WebSocket sender, String message) {
        this.sender = sender;
        this.message = message;
    }

    public WebSocket sender() {
        return sender;
    }

    public String message() {
        return message;
    }

    @Override
    public String toString() {
        return "StringMessageEvent{message='" + message + "'}";
    }
}
