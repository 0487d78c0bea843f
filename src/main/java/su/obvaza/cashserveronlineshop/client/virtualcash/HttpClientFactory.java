/*
 * Stores the instance built last in a static field. resolveClientForUrl uses that instance's
 * shared OkHttp client and Jackson converter to build a Retrofit VirtualCashApi for any base URL.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class HttpClientFactory {

    private static HttpClientFactory INSTANCE;
    private final OkHttpClient okHttpClient;
    private final JacksonConverterFactory jacksonConverterFactory;

    public HttpClientFactory(OkHttpClient okHttpClient, JacksonConverterFactory jacksonConverterFactory) {
        this.okHttpClient = okHttpClient;
        this.jacksonConverterFactory = jacksonConverterFactory;
        INSTANCE = this;
    }

    public static VirtualCashApi resolveClientForUrl(String url) {
        // The constructor must have run at least once before this is called.
        if (INSTANCE == null) throw new IllegalStateException("Factory http clients does not init");

        // A new Retrofit is built on each call; only the HTTP client, with its connection pool and
        // interceptors, and the converter are shared.
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(INSTANCE.jacksonConverterFactory)
                .client(INSTANCE.okHttpClient)
                .build()
                .create(VirtualCashApi.class);
    }
}
