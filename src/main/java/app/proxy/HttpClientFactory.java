package app.proxy;

import com.google.gson.GsonBuilder;
import com.zalvelio.forbittrex.modules.settings.domain.model.PrAux;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import app.core.AppState;
import app.security.Tls12SocketFactory;
import app.util.WrappedSocketFactory;
import settings.AppSettings;

/**
 * Builds the OkHttp clients of the exchange REST calls, the websockets and the translation
 * service, and the shared Retrofit instance (same shape as BitgetProxyAdapter): the platform's
 * trust store over TLS 1.2, and the proxy that AppState holds where one is enabled.
 *
 * Every client built here, and by BitgetProxyAdapter, BitgetProxyAdapterV2 and RestClientBuilder,
 * sends the requests for the hosts the code names (NAMED_HOSTS) to the server address of
 * AppSettings when one is set, keeping path and query, so that runs and tests reach a server on
 * this machine and never the named hosts.
 */
public class HttpClientFactory {

    /**
     * The exchange and service hosts the code names: Bitget REST and websockets, the KuCoin hosts
     * (sandbox in test mode) and the translation service.
     */
    static final Set<String> NAMED_HOSTS = new HashSet<>(Arrays.asList(
            "api.bitget.com",
            "ws.bitget.com",
            "openapi-sandbox.kucoin.com",
            "api-sandbox-futures.kucoin.com",
            "api.kucoin.com",
            "api.mymemory.translated.net"));

    public Retrofit retrofit;
    private static HttpClientFactory sharedInstance;
    private static OkHttpClient sharedDefaultClient;

    PrAux currentProxy = null;

    private static final Interceptor serverAddressInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl localUrl = serverAddressUrl(request.url());
            if (localUrl == null)
                return chain.proceed(request);

            Request localRequest = request.newBuilder()
                    .url(localUrl)
                    .header("X-Forwarded-Host", request.url().host())
                    .build();
            Response response = chain.proceed(localRequest);
            // The interceptors added before this one (the response cache keys on the URL) see the
            // request they sent.
            return response.newBuilder().request(request).build();
        }
    };

    /**
     * The URL on the configured server address for a URL of a named host; null when the host is
     * not a named one or no address is set. An address that can't be parsed fails the request
     * instead of letting it reach the named host.
     */
    static HttpUrl serverAddressUrl(HttpUrl url) throws IOException {
        if (!NAMED_HOSTS.contains(url.host()))
            return null;
        String address = AppSettings.getInstance().getServerAddress();
        if (address == null || address.isEmpty())
            return null;
        HttpUrl base = HttpUrl.parse(address);
        if (base == null)
            throw new IOException("Invalid server address: " + address);
        return url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    /**
     * Adds the server address rewrite to a client builder made elsewhere.
     */
    static OkHttpClient.Builder applyServerAddress(OkHttpClient.Builder builder) {
        return builder.addInterceptor(serverAddressInterceptor);
    }

    public static synchronized HttpClientFactory getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new HttpClientFactory();
            sharedInstance.initClient();
        }
        return sharedInstance;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * Builds the client again, taking the proxy AppState holds now.
     */
    public void rebuild() {
        initClient();
    }

    /**
     * Drops the clients built so far (the shared one included) and builds anew.
     */
    public void reset() {
        synchronized (HttpClientFactory.class) {
            sharedDefaultClient = null;
        }
        retrofit = null;
        currentProxy = null;
        initClient();
    }

    private void initClient() {
        PrAux proxy = AppState.getInstance().getCurrentProxy();
        OkHttpClient.Builder builder = createClientBuilder();
        applyProxy(builder, proxy);
        this.currentProxy = proxy;

        OkHttpClient client = builder.build();
        client.dispatcher().setMaxRequests(50);
        client.dispatcher().setMaxRequestsPerHost(50);

        retrofit = new Retrofit.Builder()
                .baseUrl("http://localhost/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build();
    }

    /**
     * A new builder: platform trust store over TLS 1.2, 5 s timeouts, the server address rewrite.
     */
    public static OkHttpClient.Builder createClientBuilder() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = new Tls12SocketFactory(sslContext.getSocketFactory());

            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
            builder.readTimeout(5L, TimeUnit.SECONDS);
            builder.connectTimeout(5L, TimeUnit.SECONDS);
            return applyServerAddress(builder);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A new builder that goes through the proxy AppState holds, when it is enabled.
     */
    public static OkHttpClient.Builder proxyClientBuilder() {
        OkHttpClient.Builder builder = createClientBuilder();
        applyProxy(builder, AppState.getInstance().getCurrentProxy());
        return builder;
    }

    /**
     * One client without proxy, shared by the callers until reset().
     */
    public static synchronized OkHttpClient defaultClient() {
        if (sharedDefaultClient == null) {
            sharedDefaultClient = createClientBuilder().build();
        }
        return sharedDefaultClient;
    }

    /**
     * Routes the builder through an enabled proxy: Basic credentials on the proxy's preemptive
     * challenge, TLS to the proxy when it asks for it.
     */
    private static void applyProxy(OkHttpClient.Builder builder, final PrAux proxy) {
        if (proxy == null || !proxy.isEnabled())
            return;
        builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
        if (proxy.hasAuth()) {
            builder.proxyAuthenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) {
                    String preemptiveAuth = response.headers().get("Proxy-Authenticate");
                    if (!"OkHttp-Preemptive".equalsIgnoreCase(preemptiveAuth))
                        return null;
                    return response.request().newBuilder()
                            .header("Proxy-Authorization", Credentials.basic(proxy.getUser(), proxy.getPassword()))
                            .build();
                }
            });
        }
        if (proxy.isTls()) {
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
                builder.socketFactory(new WrappedSocketFactory(sslContext.getSocketFactory()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
