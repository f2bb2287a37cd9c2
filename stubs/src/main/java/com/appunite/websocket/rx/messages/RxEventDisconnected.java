// Stand-in for appunite websockets-rxjava's RxEventDisconnected (not served here): the socket
// ended; exception() says why.
package com.appunite.websocket.rx.messages;

public class RxEventDisconnected extends RxEvent {

    private final Throwable exception;

    public RxEventDisconnected(Throwable exception) {
        this.exception = exception;
    }

    public Throwable exception() {
        return exception;
    }

    @Override
    public String toString() {
        return "DisconnectedEvent{exception=" + exception + "}";
    }
}
