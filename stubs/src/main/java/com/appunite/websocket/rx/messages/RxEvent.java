// Stand-in for appunite websockets-rxjava's RxEvent (not served here): what a websocket
// Observable emits.
package com.appunite.websocket.rx.messages;

public abstract class RxEvent {
}
