/*
 * Allows only one in-flight OkHttp request per host and port. Each request waits for that
 * endpoint's lock from VposAccessControlService, proceeds while holding it, and releases it
 * afterwards.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import io.netty.channel.ConnectTimeoutException;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class SingleThreadInterceptor implements Interceptor {

    private final VposAccessControlService vposAccessControlService;

    public SingleThreadInterceptor(VposAccessControlService vposAccessControlService) {
        this.vposAccessControlService = vposAccessControlService;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String host = chain.request().url().host();
        Integer port = chain.request().url().port();

        if (vposAccessControlService.tryLock(host, port)) {
            try {
                return chain.proceed(chain.request());
            } finally {
                vposAccessControlService.unlock(host, port);
            }
        } else {
            // This exception is an IOException subtype, so Retrofit callers see a queue timeout as
            // an ordinary I/O failure.
            throw new ConnectTimeoutException("Request queue timeout");
        }
    }
}
