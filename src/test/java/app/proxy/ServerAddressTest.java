/*
 * Robolectric tests check that, once AppSettings holds a server address, requests aimed at the
 * exchange's public hosts arrive at a local MockWebServer instead. One test covers HTTP through
 * HttpClientFactory's Retrofit call factory, and one covers a websocket opened on a client from
 * createClientBuilder. Each test enqueues exactly one response. The address is cleared before the
 * server is shut down.
 */
package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appunite.websocket.rx.RxWebSockets;
import com.appunite.websocket.rx.messages.RxEvent;
import com.appunite.websocket.rx.messages.RxEventConnected;
import com.appunite.websocket.rx.messages.RxEventStringMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import rx.observers.TestSubscriber;
import settings.AppSettings;

/**
 * With the server address set, what the app sends to the hosts it names reaches the server on
 * this machine instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ServerAddressTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // server.url("/") gives the base URL with a trailing slash.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setServerAddress(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        // Resetting the address to null before shutdown keeps the shared AppSettings from carrying
        // this server's address into other tests.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setServerAddress(null);
        server.shutdown();
    }

    @Test
    public void exchangeRequestReachesTheLocalServer() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"00000\",\"data\":[]}"));
        String url = "https://api.bitget.com/api/v2/spot/public/symbols";

        // The call factory is the client Retrofit uses, so the request passes through the same
        // interceptors as the app's API calls.
        Response response = HttpClientFactory.getInstance().getRetrofit().callFactory()
                .newCall(new Request.Builder().url(url).build()).execute();

        // Waits at most 5 s. If no request arrives, the result is null and the next line fails.
        RecordedRequest received = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/v2/spot/public/symbols", received.getPath());
        // The host the request was aimed at is carried to the local server in X-Forwarded-Host.
        assertEquals("api.bitget.com", received.getHeader("X-Forwarded-Host"));
        assertEquals("{\"code\":\"00000\",\"data\":[]}", response.body().string());
        // Interceptors above the rewrite (the response cache) still see the named host.
        assertEquals(url, response.request().url().toString());
    }

    @Test
    public void publicWebSocketReachesTheLocalServer() throws Exception {
        // The server side answers the upgrade by sending "pong" once open, and it echoes a close
        // back.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send("pong");
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
            }
        }));
        TestSubscriber<RxEvent> events = new TestSubscriber<>();

        new RxWebSockets(HttpClientFactory.createClientBuilder().build(),
                new Request.Builder().url("wss://ws.bitget.com/v2/ws/public").build())
                .webSocketObservable().subscribe(events);

        // Polls for up to 5 s until two events arrive: the connection and the pong message.
        long end = System.currentTimeMillis() + 5000;
        while (events.getOnNextEvents().size() < 2 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        events.unsubscribe();
        assertEquals("/v2/ws/public", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertTrue(events.getOnNextEvents().get(0) instanceof RxEventConnected);
        assertEquals("pong", ((RxEventStringMessage) events.getOnNextEvents().get(1)).message());
    }
}
