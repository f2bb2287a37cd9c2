/*
 * Keeps a private client per instance that works through a caller-supplied queue of proxies and
 * retries failed calls by moving to the next one. The constructor copies the queue and retry
 * budget and builds a client on the first enabled proxy. The interceptor re-executes the original
 * request synchronously on a freshly built client when a blocking status or connection failure
 * occurs, and also, while the budget lasts, for other non-200 statuses. Each rebuild removes a
 * proxy from the queue; once none is left, retrofit becomes null and the last response passes
 * through. Asynchronous calls are limited to one at a time.
 */
package app.proxy;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.GsonBuilder;
import com.zalvelio.forbittrex.modules.settings.domain.model.PrAux;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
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

import app.util.Logger;
import app.util.WrappedSocketFactory;

import app.security.Tls12SocketFactory;

public class BitgetProxyAdapterV2 {

    /**
     * Null whenever no usable proxy remained at the last build, so callers must check before
     * creating services.
     */
    public Retrofit retrofit;
    /**
     * Static, so every instance writes the same counter.
     */
    private static int usedWeight = 0;
    /**
     * Proxy the current client uses; the interceptor snapshots it to mark the proxy healthy after
     * a 200.
     */
    PrAux currentProxy = null;
    /**
     * Private copy consumed from the front; each entry is removed once it is taken, so every proxy
     * is tried at most once per instance.
     */
    ArrayList proxyQueue = new ArrayList();
    APICredentials credentials = null;
    /**
     * Spent only on non-blocking non-200 statuses; blocking statuses and connection failures do
     * not consume it.
     */
    int remainingRetries = 0;

    /**
     * A null queue leaves the copy empty, so the first build sets retrofit to null.
     */
    public BitgetProxyAdapterV2(ArrayList proxyQueue, APICredentials credentials, int maxRetry) {
        if( proxyQueue != null )
            this.proxyQueue.addAll(proxyQueue);

        this.credentials = credentials;
        this.remainingRetries = maxRetry;
        initClient();
    }

    /**
     * Each rebuilt client adds this same interceptor, so a re-executed call can itself trigger
     * another rebuild, chaining until a 200 or an empty queue.
     */
    private final Interceptor retryInterceptor = new Interceptor() {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request original = chain.request();
            // Snapshot so the healthy flag goes to the proxy that served this request even if a
            // rebuild replaces currentProxy.
            PrAux reqProxy = currentProxy;
            Response response = null;
            try {
                response = chain.proceed(chain.request());
                BitgetProxyAdapterV2.recordUsedWeight(response.headers());
                int code = response.code();
                if( code != 200 ) {

                    // Blocking statuses retry regardless of remainingRetries; for example a 429
                    // moves to the next proxy and the new client's result is returned in place of
                    // this one.
                    if( code == 418 || code == 429 || code == 451 || code == 999  ) {
                        BitgetProxyAdapterV2.rebuildClient(BitgetProxyAdapterV2.this);
                        // With the queue exhausted retrofit is null, so the original non-200
                        // response is returned as it is.
                        if( BitgetProxyAdapterV2.this.retrofit != null ) {
                            // The failed response is closed before the new attempt so its
                            // connection is released.
                            response.close();
                            return FirebasePerfOkHttpClient.execute(BitgetProxyAdapterV2.this.retrofit.callFactory().newCall(original));
                        }
                    } else {
                        // The budget is shared by all requests on this instance; with maxRetry 2,
                        // two 500 responses each trigger a retry and the third is returned.
                        if( BitgetProxyAdapterV2.this.remainingRetries > 0 ) {
                            BitgetProxyAdapterV2.this.remainingRetries--;
                            BitgetProxyAdapterV2.rebuildClient(BitgetProxyAdapterV2.this);

                            if( BitgetProxyAdapterV2.this.retrofit != null ) {
                                response.close();
                                return FirebasePerfOkHttpClient.execute(BitgetProxyAdapterV2.this.retrofit.callFactory().newCall(original));
                            }
                        }

                    }
                } else {
                    if( reqProxy != null )
                        reqProxy.setHealthy(true);
                }
            }catch( Throwable t){
                int errorCode = 0;
                // Connection and timeout failures both map to 999 here, so both lead to a proxy
                // switch.
                if( t instanceof ConnectException || t instanceof SocketTimeoutException )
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
                }
                if( errorCode > 0 ) {
                    BitgetProxyAdapterV2.rebuildClient(BitgetProxyAdapterV2.this);
                    if( BitgetProxyAdapterV2.this.retrofit != null ) {
                        // Set only when the failure came after proceed returned, for example from
                        // a nested retry, and closed before trying again.
                        if( response != null )
                            response.close();
                        return FirebasePerfOkHttpClient.execute(BitgetProxyAdapterV2.this.retrofit.callFactory().newCall(original));
                    }
                } else
                    throw t;

            }
            return response;
        }
    };

    /**
     * Static bridge the interceptor uses to rebuild this instance's client.
     */
    private static void rebuildClient(BitgetProxyAdapterV2 bitgetProxyAdapterV2) {
        bitgetProxyAdapterV2.buildClient();
    }


    private static void recordUsedWeight(Headers headers) {
        BitgetProxyAdapterV2.parseUsedWeight(headers);
    }



    /**
     * Removes entries from the front and skips disabled ones; for a queue of disabled A then
     * enabled B, A is dropped, B is returned and the queue ends empty, and an empty queue returns
     * null.
     */
    private PrAux nextUsableProxy() {
        PrAux proxy = null;
        if( !proxyQueue.isEmpty() ) {
            proxy = (PrAux)proxyQueue.get(0);
            proxyQueue.remove(0);
            if( !proxy.isEnabled() ) {
                return this.nextUsableProxy();
            }
        }
        return proxy;
    }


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
     * Each call consumes at least one queued proxy.
     */
    public void initClient() {
        buildClient();
    }

    /**
     * With no usable proxy this sets retrofit to null instead of connecting directly; if building
     * throws, the exception is dropped and retrofit keeps its previous value.
     */
    private void buildClient() {
        try {
            OkHttpClient.Builder builder = createClientBuilder();
            PrAux proxy = nextUsableProxy();

            // Set before the null check, so currentProxy is null once the queue runs out.
            this.currentProxy = proxy;

            if( proxy != null ) {
                // TLS 1.2 context used only when the proxy connection itself is TLS.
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
                            // Answers only OkHttp's preemptive challenge; any other challenge
                            // returns null and OkHttp does not retry with credentials.
                            if (proxyAuth.equalsIgnoreCase(preemtiveAuth)) {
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

                if( proxy.isTls() )
                    builder.socketFactory( new WrappedSocketFactory( sslContext.getSocketFactory()));

                Logger.log( "PERFORM-TIME", "BitgetRetrofitProxyAdapterV2 init start" );
                OkHttpClient client = builder.build();
                // These limits apply only to enqueued calls; retries in the interceptor run
                // synchronously through execute.
                client.dispatcher().setMaxRequests(1);
                client.dispatcher().setMaxRequestsPerHost(1);


                // Relative paths resolve against this local base URL, so remote endpoints need
                // absolute URLs; Gson skips final, transient and static fields.
                retrofit = new Retrofit.Builder()
                        .baseUrl("http://localhost/")
                        .client(client)
                        // Gson builder to create model objects
                        .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()))
                        // RxJava to create Observable
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build();
                Logger.log( "PERFORM-TIME", "BitgetRetrofitProxyAdapterV2 init finished" );
            }else{
                retrofit = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same TLS 1.2 setup as the shared adapter, with a 10-second read timeout; the first default
     * trust manager must be an X509TrustManager or the cast fails.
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

            // The only interceptor, so the retry logic sees every response and network failure
            // first.
            builder.addInterceptor(retryInterceptor);

            builder.readTimeout(10L, TimeUnit.SECONDS);
            builder.connectTimeout(5L, TimeUnit.SECONDS);
            return HttpClientFactory.applyServerAddress(builder);
        }
        catch (Exception e){
            throw new RuntimeException(e);
        }
    }
}
