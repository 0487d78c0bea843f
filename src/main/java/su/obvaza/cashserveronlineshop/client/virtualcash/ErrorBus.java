/*
 * Static publish–subscribe hub: listeners register per exception class, and fire delivers an
 * exception synchronously to the listeners of its exact runtime class, in subscription order.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ErrorBus {

    private static Map<Class<? extends Exception>, Collection<ErrorListener<?>>> errorListeners = Collections.synchronizedMap(new LinkedHashMap<>());


    /**
     * Each type gets a concurrent queue, so a listener can be added while another thread is
     * iterating that queue inside fire.
     */
    public static <T extends Exception> void subscribe(Class<T> errorType, ErrorListener<T> errorListener) {
        errorListeners.computeIfAbsent(errorType, k -> new ConcurrentLinkedQueue<>()).add(errorListener);
    }

    /**
     * The lookup uses getClass(), so listeners subscribed for a supertype are not called. A
     * listener that throws stops the remaining listeners, and the exception propagates to the
     * caller.
     */
    public static <T extends Exception> void fire(T error) {
        Collection<ErrorListener<T>> listeners = (Collection<ErrorListener<T>>) (Collection) errorListeners.getOrDefault(error.getClass(), Collections.EMPTY_LIST);
        listeners.forEach(e -> e.handle(error));
    }

    @FunctionalInterface
    public interface ErrorListener<T extends Exception> {

        public void handle(T error);

    }

}
