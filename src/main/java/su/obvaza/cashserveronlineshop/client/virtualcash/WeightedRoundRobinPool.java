/*
 * Spreads calls across virtual cash registers in proportion to their load weight. The constructor
 * builds one client per cash, repeats it by its percentage share of the total weight, registers
 * each cash's copies as a cluster with the failure monitor, and shuffles all copies into a
 * circular cycle. getNextClient walks that cycle and skips clients the monitor reports inactive.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.cashserveronlineshop.client.virtualcash.domain.VirtualCash;

public class WeightedRoundRobinPool {

    private final static Logger log = LoggerFactory.getLogger(WeightedRoundRobinPool.class);
    private final CircularIterator<VirtualCashClient> clientsIterator;
    private final FailureMonitor failureMonitor = new FailureMonitor();

    public WeightedRoundRobinPool(List<VirtualCash> cashes) {
        // Summed as a double, so the share below is a fractional division rather than an integer
        // one.
        double totalWeight = cashes.stream().mapToInt(VirtualCash::getLoadWeight).sum();
        List<VirtualCashClient> clientsPool = cashes.stream().sorted(Comparator.comparing(VirtualCash::getLoadWeight))
                .map(cashe -> {
                    VirtualCashClient client = new RetrofitVirtualCashClient(HttpClientFactory.resolveClientForUrl(prepareUrl(cashe.getAddress())));
                    // The copy count is the integer percentage share, with a minimum of one:
                    // weights 1 and 3 give 25 and 75 copies, and a share under 1% still gets one
                    // copy.
                    List<VirtualCashClient> clients = Collections.nCopies(Math.max(1, (int) (cashe.getLoadWeight() / totalWeight * 100)), client);
                    failureMonitor.createCluster(clients);
                    return clients;
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // Mixes the copies so that one cash's entries are not served in a single run.
        Collections.shuffle(clientsPool);
        this.clientsIterator = new CircularIterator<>(clientsPool);
        if (log.isDebugEnabled()) {
            for (VirtualCash cashe : cashes) {
                log.debug(String.format("Cashe {ip=%s} will use %s times", cashe.getIp(), Math.max(1, (int) (cashe.getLoadWeight() / totalWeight * 100))));
            }
            log.debug("Cycle size is {}", clientsPool.size());
            log.debug("Clients queue into cycle {}",  clientsPool.stream().map(client -> Integer.toHexString(client.hashCode())).collect(Collectors.toList()));
        }
    }

    public VirtualCashClient getNextClient() {
        int index = 0;
        while (true) {
            VirtualCashClient client = clientsIterator.next();
            if (failureMonitor.isActive(client)) {
                return client;
            }
            // After more than twice the cycle length of inactive picks, this throws if no cluster
            // is active; otherwise it resets the count and keeps looping.
            if (index++ > clientsIterator.size() * 2) {
                if (!failureMonitor.isHaveActiveCluster()) {
                    throw new NoCasheAvailable();
                }
                index = 0;
            }
        }
    }

    private String prepareUrl(String url) {
        return url.contains("://") ? url : "http://" + url;
    }

    public static class NoCasheAvailable extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public NoCasheAvailable() {
            super("Нет доступных касс");
        }
    }
}
