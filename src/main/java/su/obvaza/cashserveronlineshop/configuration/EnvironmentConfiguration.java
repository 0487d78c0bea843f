/*
 * Creates the shared infrastructure for calling virtual cashes: cluster settings wrapped in an
 * Environment, a Jackson converter factory, an access-control service, and one OkHttpClient.
 * HttpClientFactory combines that client with the converter factory. Every request through the
 * client first gains Basic credentials, then passes through SingleThreadInterceptor, which holds
 * the access-control service.
 */
package su.obvaza.cashserveronlineshop.configuration;

import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

import retrofit2.converter.jackson.JacksonConverterFactory;

import su.obvaza.cashserveronlineshop.client.virtualcash.Environment;
import su.obvaza.cashserveronlineshop.client.virtualcash.HttpClientFactory;
import su.obvaza.cashserveronlineshop.client.virtualcash.SingleThreadInterceptor;
import su.obvaza.cashserveronlineshop.client.virtualcash.VposAccessControlService;

@Configuration
public class EnvironmentConfiguration {

    private static final Logger log = LoggerFactory.getLogger(EnvironmentConfiguration.class);

    @Bean
    public Environment.VirtualCashClusterSettings virtualCashClusterSettings() {
        return new Environment.VirtualCashClusterSettings();
    }

    @Bean
    public Environment onlineShopEnvironment(Environment.VirtualCashClusterSettings virtualCashClusterSettings) {
        return new Environment(virtualCashClusterSettings);
    }

    @Bean
    public JacksonConverterFactory jacksonConverterFactory() {
        return JacksonConverterFactory.create();
    }

    /**
     * The queue timeout defaults to 3000 when the property is absent.
     */
    @Bean
    public VposAccessControlService vposAccessControlService(@Value("${su.obvaza.cashserveronlineshop.client.virtualcash.requestQueueTimeoutMs:3000}")
                                                             Long requestQueueTimeoutMs) {
        return new VposAccessControlService(requestQueueTimeoutMs);
    }

    @Bean
    public OkHttpClient client(@Value("${su.obvaza.cashserveronlineshop.client.virtualcash.user}") final String user,
                               @Value("${su.obvaza.cashserveronlineshop.client.virtualcash.password}") final String password,
                               VposAccessControlService vposAccessControlService) {
        // Application interceptors run in the order added: the credentials interceptor, then
        // SingleThreadInterceptor, then the optional logger. The logger therefore sees the
        // Authorization header already attached.
        OkHttpClient.Builder clientBuilder = new OkHttpClient().
                newBuilder().
                addInterceptor((chain) -> {
                    Request request = chain.request();
                    // A null or empty user disables the header entirely and the request goes out
                    // as given; the password is only read when a user is set.
                    if (!StringUtils.isEmpty(user)) {
                        String credential = Credentials.basic(user, password);
                        request = chain.request().newBuilder().addHeader("Authorization", credential).build();
                    }
                    return chain.proceed(request);
                }).
                connectTimeout(1, TimeUnit.SECONDS).
                addInterceptor(new SingleThreadInterceptor(vposAccessControlService));

        // The log level is checked once, when the bean is built, so enabling debug later does not
        // add body logging to the existing client.
        if (log.isDebugEnabled()) {
            HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
            logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            clientBuilder.addInterceptor(logInterceptor);
        }

        return clientBuilder.build();
    }

    /**
     * The bean name httpClientFactory is referenced by DependsOn in BalancerConfiguration.
     */
    @Bean
    public HttpClientFactory httpClientFactory(OkHttpClient okHttpClient,
                                               JacksonConverterFactory jacksonConverterFactory) {
        return new HttpClientFactory(okHttpClient, jacksonConverterFactory);
    }

}
