/*
 * Creates one shared Retrofit instance on first request and hands out that same instance
 * afterwards. The first getInstance call constructs the holder and runs initClient before
 * returning it, so the retrofit field is set once that call completes.
 */
package app.proxy;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit instance of the alternative API (same shape as BitgetProxyAdapter): a direct
 * client, never through a proxy, built from HttpClientFactory's builder.
 */
public class RestClientBuilder {

    public Retrofit retrofit;
    private static RestClientBuilder sharedInstance;

    /**
     * Synchronized, so concurrent first calls create and initialize only one instance.
     */
    public static synchronized RestClientBuilder getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new RestClientBuilder();
            sharedInstance.initClient();
        }
        return sharedInstance;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    public void initClient() {
        OkHttpClient client = HttpClientFactory.createClientBuilder().build();
        // Relative endpoint paths resolve against the localhost base URL. Gson skips final,
        // transient and static fields when converting bodies, and calls can be returned as RxJava
        // observables.
        retrofit = new Retrofit.Builder()
                .baseUrl("http://localhost/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build();
    }
}
