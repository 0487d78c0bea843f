/*
 * Checks that WeightedRoundRobinPool hands out clients in proportion to their load weights, and
 * stops handing out a cash once enough VirtualCashError instances have been raised against it.
 * Environment and HttpClientFactory are constructed before the pool, with fixed settings, so that
 * the pool can build its clients.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.junit.jupiter.api.Test;

import retrofit2.converter.jackson.JacksonConverterFactory;

import su.obvaza.cashserveronlineshop.client.virtualcash.domain.VirtualCash;

class WeightedRoundRobinPoolTest {

    static VirtualCash cash(int port, int weight) {
        VirtualCash cash = new VirtualCash();
        cash.setIp("localhost");
        cash.setRestPort(port);
        cash.setLoadWeight(weight);
        return cash;
    }

    /**
     * Counts are keyed by identity, so each client instance is counted separately whatever its
     * equals does.
     */
    static Map<VirtualCashClient, Integer> handOut(WeightedRoundRobinPool pool, int times) {
        Map<VirtualCashClient, Integer> counts = new IdentityHashMap<>();
        for (int i = 0; i < times; i++) {
            counts.merge(pool.getNextClient(), 1, Integer::sum);
        }
        return counts;
    }

    static void fail(VirtualCashClient client, int times) {
        for (int i = 0; i < times; i++) {
            // Only constructed, never thrown: the test relies on construction alone counting one
            // failure against client.
            new VirtualCashClient.VirtualCashError(client, "down");
        }
    }

    @Test
    void handsOutByWeightAndSkipsBrokenCashes() {
        new Environment(new Environment.VirtualCashClusterSettings(10, 5, 300000L));
        new HttpClientFactory(new OkHttpClient(), JacksonConverterFactory.create());
        WeightedRoundRobinPool pool = new WeightedRoundRobinPool(List.of(cash(1, 300), cash(2, 100)));

        Map<VirtualCashClient, Integer> counts = handOut(pool, 100);
        // Weights 300 and 100 split 100 hand-outs as 75 and 25.
        assertEquals(List.of(25, 75), counts.values().stream().sorted().toList());
        VirtualCashClient heavy = counts.keySet().stream().filter(c -> counts.get(c) == 75).findFirst().orElseThrow();
        VirtualCashClient light = counts.keySet().stream().filter(c -> counts.get(c) == 25).findFirst().orElseThrow();

        fail(heavy, 6);
        // After six failures the heavy cash is still being handed out, since both clients appear.
        assertEquals(2, handOut(pool, 100).size());
        fail(heavy, 1);
        // Map.copyOf turns the identity map into a regular map so that it can be compared with
        // Map.of.
        assertEquals(Map.of(light, 100), Map.copyOf(handOut(pool, 100)));

        fail(light, 2);
        assertThrows(WeightedRoundRobinPool.NoCasheAvailable.class, pool::getNextClient);
    }
}
