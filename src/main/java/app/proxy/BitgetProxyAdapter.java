/*
 * Builds one shared Retrofit client whose OkHttp stack uses TLS 1.2 sockets, 5-second timeouts
 * and, when AppState holds an enabled proxy, an HTTP proxy with optional Basic credentials and a
 * TLS connection to the proxy. Two interceptors wrap every call. The first copies successful
 * bodies into ResponseCache when it yields a key for the URL. The second, only while proxy mode is
 * on, turns blocking statuses or connection failures into a blocked state: it marks AppState,
 * rebuilds this client and the socket service if the proxy host moved, and starts a RetrySubscribe
 * retry on an io thread that clears the loading flag when done. A listener, added once, rebuilds
 * the client on AppState changes whose proxy host differs from the one the client was built with.
 */
package app.proxy;

import com.google.gson.GsonBuilder;
import com.zalvelio.forbittrex.modules.settings.domain.model.PrAux;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import app.util.Logger;
import app.util.WrappedSocketFactory;

import app.security.Tls12SocketFactory;

import app.core.AppState;
import app.core.ResponseCache;

/**
 * Configures the Retrofit Client instance with proxy settings
 */

public class BitgetProxyAdapter {

    /**
     * Replaced by every initClient call, so a caller that kept an earlier Retrofit reference keeps
     * using the old client.
     */
    public Retrofit retrofit;
    /**
     * Created lazily by getInstance, which also builds its first client.
     */
    private static BitgetProxyAdapter sharedInstance;
    /**
     * Last parsed value of the weight header; it keeps its previous value when the header is
     * missing or not a number.
     */
    private static int usedWeight = 0;

    /**
     * Stops repeated initClient calls from adding more than one AppState listener.
     */
    private boolean listenerRegistered = false;

    /**
     * Proxy the current client was built from, which may be a disabled one or null;
     * rebuildIfProxyChanged compares its host with AppState's proxy.
     */
    PrAux currentProxy = null;


    /**
     * Static, so each builder made by createClientBuilder gets this same instance.
     */
    private static final Interceptor responseCacheInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // chain.proceed sits outside the try, so network failures propagate unchanged; only
            // the caching step below is guarded.
            Response response = chain.proceed(chain.request());
            try {
                if (response.isSuccessful()) {
                    String url = response.request().url().url().toString();
                    // ResponseCache decides per URL whether to store; a null or empty key leaves
                    // the response untouched.
                    String cacheKey = ResponseCache.getInstance().getCacheKey( url );
                    if( cacheKey == null || cacheKey.isEmpty() || response.body() == null )
                        return response;

                    // Extraer el cuerpo de respuesta:
                    String responseString = response.peekBody(Long.MAX_VALUE).string();
                    if (!responseString.isEmpty()) {
                        ResponseCache.getInstance().store(responseString, cacheKey);
                    }
                }
            }catch(Exception e){}
            return response;
        }
    };


    /**
     * An instance field rather than static because it reads currentProxy and calls this adapter's
     * methods.
     */
    private final Interceptor rateLimitInterceptor = new Interceptor() {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            // Snapshot taken before the call so the host check below refers to the proxy this
            // request actually used, even if a rebuild happens meanwhile.
            PrAux reqProxy = currentProxy;
            Response response = null;
            try {
                response = chain.proceed(chain.request());
                // Weight is recorded for every response, whether or not proxy mode is on.
                recordUsedWeight(response.headers());

                if( AppState.getInstance().isProxyEnabled() ) {
                    int code = response.code();
                    // Only these five statuses count as blocking; for example 429 gives errorCode
                    // 429, while 404 or 500 leave it at 0 and the response passes through.
                    if( code != 200 ) {

                        int errorCode = 0;
                        if( code == 418 )
                            errorCode = 418;
                        else if( code == 429 )
                            errorCode = 429;
                        else if( code == 451 )
                            errorCode = 451;
                        else if( code == 999 )
                            errorCode = 999;
                        else if( code == 403 )
                            errorCode = 403;

                        if (errorCode > 0) {
                            if (!AppState.getInstance().isBlocked()) {
                                PrAux currentCachedProxy = AppState.getInstance().getCurrentProxy();
                                // Reacts only if AppState's proxy is still the one this request
                                // went through, or either is unknown; a request sent via host A
                                // that returns after AppState switched to B is ignored.
                                if( reqProxy == null || currentCachedProxy == null || reqProxy.getHost().equalsIgnoreCase(currentCachedProxy.getHost()) ) {
                                    onBlockedStatus(errorCode);
                                }
                            }
                        }
                    }
                }



            }catch( Throwable t){
                // With proxy mode off, failures go straight back to the caller with no recovery.
                if( !AppState.getInstance().isProxyEnabled() )
                    throw t;
                int errorCode = 0;
                // ConnectException becomes 998 and a timeout 999; unlike the response path, 451 is
                // not recognised here and no host comparison is made.
                if( t instanceof ConnectException )
                    errorCode = 998;
                else if( t instanceof SocketTimeoutException)
                    errorCode = 999;
                else if ( t instanceof retrofit2.adapter.rxjava.HttpException) {
                    retrofit2.adapter.rxjava.HttpException error = (retrofit2.adapter.rxjava.HttpException) t;
                    int code = error.code();
                    if (code == 418)
                        errorCode = 418;
                    else if (code == 429)
                        errorCode = 429;
                    else if (code == 999)
                        errorCode = 999;
                    else if( code == 403 )
                        errorCode = 403;
                }
                if( errorCode > 0 && !AppState.getInstance().isBlocked() ) {
                    onBlockedStatus(errorCode);
                }
                // Recovery runs in the background, but this call still fails for its caller.
                throw t;

            }
            return response;
        }
    };


    /**
     * Entry point both interceptor paths use once they have a positive error code.
     */
    private void onBlockedStatus(int code) {
        retryAfterBlock(code);
    }

    /**
     * Static because it only updates the static weight counter.
     */
    private static void recordUsedWeight(Headers headers) {
        BitgetProxyAdapter.parseUsedWeight(headers);
    }

    /**
     * Runs synchronously on the calling thread: marks AppState blocked, then rebuilds if the proxy
     * host changed, then returns a cold Observable that does nothing until subscribed.
     */
    private Observable prepareRetry(int errorCode){
        AppState.getInstance().markBlocked(errorCode);
        rebuildIfProxyChanged();
        return Observable.create(new RetrySubscribe(this));
    }

    private void retryAfterBlock(int errorCode) {
        // Loading is set before the async retry; it is cleared in onError and in handleProxy.
        AppState.getInstance().setLoading(true);

        // subscribeOn moves only RetrySubscribe's work to the io scheduler; the marking and
        // rebuild in prepareRetry have already happened on this thread.
        prepareRetry(errorCode)
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {}
                    @Override
                    public void onError(Throwable error) {
                        AppState.getInstance().setLoading(false);
                        AppState.getInstance().notifyStateChanged();
                    }
                    @Override
                    public void onNext(Object newProxy) {
                        handleProxy((PrAux)newProxy);
                    }

                    // The emitted proxy is not used; this only clears loading and notifies
                    // AppState listeners.
                    public void handleProxy(PrAux proxy) {
                        AppState.getInstance().setLoading(false);
                        AppState.getInstance().notifyStateChanged();
                    }
                });


    }

    /**
     * Rebuilds when either proxy is null or the hosts differ ignoring case; with no proxy at build
     * time and none in AppState it rebuilds on each call.
     */
    private void rebuildIfProxyChanged() {
        PrAux sProxy = AppState.getInstance().getCurrentProxy();
        if( currentProxy == null || sProxy == null || !currentProxy.getHost().equalsIgnoreCase(sProxy.getHost()) ) {
            // Rebuilds the shared instance, which is this object when the adapter came from
            // getInstance.
            getInstance().initClient();
            // The socket service is reinitialised together with the HTTP client.
            OrdersRepository.getDefaultInstance().initSocketService();
        }
    }


    /**
     * Builds the client right after construction, so the first caller pays the setup cost.
     */
    public static BitgetProxyAdapter getInstance() {
        if( sharedInstance == null ) {
            sharedInstance = new BitgetProxyAdapter();
            sharedInstance.initClient();
        }
        return sharedInstance;
    }

    /**
     * A missing header makes get return null and Integer.valueOf throw NumberFormatException,
     * which is caught, leaving the old value.
     */
    private static void parseUsedWeight(Headers headers) {
        if( headers != null ) {
            try {
                usedWeight = Integer.valueOf(headers.get("x-mbx-used-weight-1m"));
            } catch (Exception e) {
            }
        }
    }


    public Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * Each call builds a new OkHttp client and Retrofit from scratch, reading AppState's proxy at
     * that moment.
     */
    public void initClient() {
        try {
            Logger.log( "PERFORM-TIME", "BitgetRetrofitProxtAdapter init start" );
            OkHttpClient.Builder builder = createClientBuilder();
            PrAux proxy = AppState.getInstance().getCurrentProxy();

            // A null or disabled proxy means a direct connection, though currentProxy still
            // records it below.
            if( proxy != null && proxy.isEnabled()) {
                // A separate TLS 1.2 context is built here; it is used only when the proxy
                // connection itself is TLS.
                TrustManagerFactory proxyTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                proxyTrustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = proxyTrustManagerFactory.getTrustManagers();
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, trustManagers, new SecureRandom());

                builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
                if (proxy.hasAuth() ) {

                    Authenticator proxyAuthenticator = new Authenticator() {
                        @Override
                        public Request authenticate(Route route, Response response) {
                            String proxyAuth = "OkHttp-Preemptive";
                            String preemtiveAuth = response.headers().get("Proxy-Authenticate");
                            // Answers only OkHttp's preemptive challenge; for any other challenge
                            // it returns null, so OkHttp does not retry with credentials.
                            if (proxyAuth.equalsIgnoreCase(preemtiveAuth)) {
                                // User and password are read from the proxy object captured when
                                // this client was built.
                                String credential = Credentials.basic(proxy.getUser(), proxy.getPassword());
                                return response.request().newBuilder()
                                        .header("Proxy-Authorization", credential)
                                        .header("User-Agent","Mozilla/5.0 (Windows NT 6.2; WOW64; rv:44.0) Gecko/20100101 Firefox/44.0")
                                        .build();
                            } else {
                                return null;
                            }
                        }
                    };
                    builder.proxyAuthenticator(proxyAuthenticator);

                }

                // For TLS proxies, sockets come from this context's SSL socket factory wrapped in
                // WrappedSocketFactory.
                if( proxy.isTls() )
                    builder.socketFactory( new WrappedSocketFactory( sslContext.getSocketFactory()));
            }
            // Recorded before build(), so it matches the settings just applied to the builder.
            this.currentProxy = proxy;

            OkHttpClient client = builder.build();
            // OkHttp's dispatcher limits cap only enqueued asynchronous calls, here 50 overall and
            // 50 per host.
            client.dispatcher().setMaxRequests(50);
            client.dispatcher().setMaxRequestsPerHost(50);

            // Relative paths resolve against this local base URL, so service methods for remote
            // hosts need absolute URLs; the Gson converter skips final, transient and static
            // fields in both directions.
            retrofit = new Retrofit.Builder()
                    .baseUrl("http://localhost/")
                    .client(client)
                    // Gson builder to create model objects
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()))
                    // RxJava to create Observable
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build();
                    Logger.log( "PERFORM-TIME", "BitgetRetrofitProxtAdapter init finished" );

            // The listener holds this adapter, so each AppState change routes through
            // rebuildIfProxyChanged.
            if( !this.listenerRegistered ) {
                AppState.getInstance().addStateListener(new AppState.StateListener() {
                    @Override
                    public void onStateChanged() {
                        reinitProxy(BitgetProxyAdapter.this);
                    }
                });
                this.listenerRegistered = true;
            }

        } catch (Exception e) {
            // Checked failures from the SSL setup reach the caller as a RuntimeException carrying
            // the original cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Package-level static bridge used by the AppState listener and by RetrySubscriber.
     */
    static void reinitProxy(BitgetProxyAdapter adapter) {
        adapter.rebuildIfProxyChanged();
    }

    /**
     * Precondition: the platform's first default trust manager must be an X509TrustManager,
     * otherwise the cast fails and surfaces as a RuntimeException.
     */
    public OkHttpClient.Builder createClientBuilder(){
        try {
            // Use the platform's default trust store
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, new SecureRandom());

            // Create an ssl socket factory with the default trust managers
            final SSLSocketFactory sslSocketFactory = new Tls12SocketFactory(sslContext.getSocketFactory());

            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0]);

            // Added first, so it is the outer interceptor: it sees the response after the
            // rate-limit interceptor has handled it.
            builder.addInterceptor(responseCacheInterceptor);

            builder.addInterceptor(rateLimitInterceptor);

            // A read or connect taking over 5 seconds raises SocketTimeoutException, which the
            // rate-limit interceptor maps to 999.
            builder.readTimeout(5L, TimeUnit.SECONDS);
            builder.connectTimeout(5L, TimeUnit.SECONDS);
            // Returns whatever builder HttpClientFactory.applyServerAddress yields from this one.
            return HttpClientFactory.applyServerAddress(builder);
        }
        catch (Exception e){
            throw new RuntimeException(e);
        }
    }
}
