/*
 * Builds the Retrofit client for the Cash Server and a converter that turns error response bodies
 * into ErrorInfo, both from the shared Jackson converter factory. The DependsOn on
 * environmentConfiguration makes the configuration that defines that factory load before this one.
 */
package su.obvaza.cashserveronlineshop.configuration;

import java.lang.annotation.Annotation;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

import retrofit2.Converter;
import retrofit2.Retrofit;

import su.obvaza.cashserveronlineshop.client.cs.CashServerClient;
import su.obvaza.cashserveronlineshop.domain.ErrorInfo;

@Configuration
@DependsOn({"environmentConfiguration"})
public class ClientServiceConfiguration {

    private static final String AUTHORIZATION_HEADER = "Authorization";

    @Bean
    public Converter<ResponseBody, ?> errorConverter(Converter.Factory jacksonConverterFactory) {
        // Asks the factory directly for an ErrorInfo body converter, with no annotations and no
        // Retrofit instance, so error bodies can be decoded outside a Retrofit call.
        return jacksonConverterFactory.responseBodyConverter(ErrorInfo.class,
                new Annotation[0], null);
    }

    @Bean
    public CashServerClient cashServerClient(Converter.Factory jacksonConverterFactory,
                                             @Value("${su.obvaza.cashserveronlineshop.client.cs.url}") String url,
                                             @Value("${su.obvaza.cashserveronlineshop.client.cs.user}") final String user,
                                             @Value("${su.obvaza.cashserveronlineshop.client.cs.password}") final String password) {
        // The authenticator only runs when the server answers with an authentication challenge; it
        // then retries the request with Basic credentials, so the first attempt goes out without
        // them. Connects give up after one second.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(1, TimeUnit.SECONDS).authenticator((route, response) -> {
            String credential = Credentials.basic(user, password);
            return response.request().newBuilder().header(AUTHORIZATION_HEADER, credential).build();
        }).build();

        // Retrofit requires the base url to end with a slash, so the configured url must include
        // it.
        return new Retrofit.Builder().baseUrl(url).addConverterFactory(jacksonConverterFactory).client(okHttpClient).build().create(CashServerClient.class);
    }

}
