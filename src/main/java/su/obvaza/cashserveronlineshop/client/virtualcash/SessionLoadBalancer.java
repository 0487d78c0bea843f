/*
 * Keeps each session's requests on the same client. The first lookup for a session id takes the
 * next client from the inherited pool and caches it, and later lookups return that cached client.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class SessionLoadBalancer extends LoadBalancer {


    private final LoadingCache<String, VirtualCashClient> sessionCache;

    public SessionLoadBalancer(
        VirtualCashServerExtractor virtualCashServerExtractor,
        VirtualCashSettingsExtractor virtualCashSettingsExtractor,
        int maxCacheSize,
        int expireCacheTime
    ) {
        super(virtualCashServerExtractor, virtualCashSettingsExtractor);


        // Entries expire expireCacheTime minutes after being stored and are evicted as the size
        // nears maxCacheSize; either way the session gets a fresh client on its next call.
        // Rebalancing does not clear this cache, so cached sessions keep their old clients until
        // their entry goes.
        sessionCache = CacheBuilder.newBuilder()
            .maximumSize(maxCacheSize)
            .expireAfterWrite(expireCacheTime, TimeUnit.MINUTES)
            .build(new CacheLoader<String, VirtualCashClient>() {
                @Override
                public VirtualCashClient load(String key) throws Exception {
                    // Calls the no-argument overload inherited from LoadBalancer, not
                    // getNextClient(String), so the loader does not recurse.
                    return SessionLoadBalancer.this.getNextClient();
                }
            });
    }


    public VirtualCashClient getNextClient(String sessionId) {
        try {
            return sessionCache.get(sessionId);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Get client by sessionId " + sessionId, e);
        }
    }

}
