/*
 * Fetches the list of active virtual cashes from the cash server synchronously and fills in a
 * default REST port where the server gave none. Any failure returns an empty list, so LoadBalancer
 * falls back to the configured URLs.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import retrofit2.Response;

import su.obvaza.cashserveronlineshop.client.cs.CashServerClient;
import su.obvaza.cashserveronlineshop.client.virtualcash.domain.VirtualCash;

public class VirtualCashServerExtractor {

    private final static Logger log = LoggerFactory.getLogger(VirtualCashServerExtractor.class);

    /**
     * Both fields are set by Spring injection, so extract works only on a Spring-managed instance.
     */
    @Autowired
    private CashServerClient cashServerClient;

    @Value("${default.virtual.cash.port:8090}")
    private Integer defaultVirtualCashPort;

    public List<VirtualCash> extract() {
        try {
            Response<List<VirtualCash>> result = cashServerClient.findActiveVirtualCashes().execute();
            if (result.isSuccessful()) {
                // The elements are changed in place, so the returned list carries the defaults.
                // For example, a cash with no port gets 8090 unless the property overrides it.
                result.body().stream().filter(v -> v.getRestPort() == null).forEach(v -> v.setRestPort(defaultVirtualCashPort));
                return result.body();
            } else {
                // The shared immutable empty list is returned, so callers must not add to it.
                return Collections.EMPTY_LIST;
            }
        } catch (IOException e) {
            log.error("Error while reading virtual cashes from Cash Server");
            return Collections.EMPTY_LIST;
        }
    }

}
