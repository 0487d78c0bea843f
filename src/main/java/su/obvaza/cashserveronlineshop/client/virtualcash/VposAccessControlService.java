/*
 * Keeps one reentrant lock per host-and-port key so callers can serialise access to each endpoint,
 * waiting at most a fixed timeout for their turn.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VposAccessControlService {

    private final Map<String, Lock> lockMap = Collections.synchronizedMap(new HashMap<>());

    private final Long requestQueueTimeoutMs;

    public VposAccessControlService(Long requestQueueTimeoutMs) {
        this.requestQueueTimeoutMs = requestQueueTimeoutMs;
    }

    /** true if locked success */
    public boolean tryLock(String host, Integer port) throws RequestInterruptedException {
        // computeIfAbsent on the synchronised map creates at most one lock per key. Locks are
        // never removed, so the map grows with each distinct endpoint.
        Lock lock = lockMap.computeIfAbsent(buildKey(host, port), key -> new ReentrantLock());
        try {
            // Returns false on timeout. An interruption becomes an IOException subtype, so it can
            // pass through OkHttp interceptors.
            return lock.tryLock(requestQueueTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new RequestInterruptedException(e);
        }
    }

    public void unlock(String host, Integer port) {
        // Must follow a successful tryLock on the same thread. A lock held by another thread
        // throws IllegalMonitorStateException, and a key never seen before gives a
        // NullPointerException.
        lockMap.get(buildKey(host, port)).unlock();
    }

    /**
     * A null port gives the bare host; otherwise host h and port 8090 give h:8090.
     */
    private String buildKey(String host, Integer port) {
        if (port == null) {
            return host;
        }
        return host + ":" + port;
    }

    public static class RequestInterruptedException extends IOException {

        private static final long serialVersionUID = 1L;

        public RequestInterruptedException(Exception e) {
            super("Requst thread interuppted", e);
        }

    }


}
