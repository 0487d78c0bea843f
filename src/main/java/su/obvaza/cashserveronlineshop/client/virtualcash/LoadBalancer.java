/*
 * Builds a weighted round-robin pool of virtual cashes at construction and then hands out clients
 * from it. The list fetched from the cash server is preferred, and configured URLs are used when
 * that list is empty.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.cashserveronlineshop.client.virtualcash.domain.VirtualCash;

public class LoadBalancer {

    private final static Logger log = LoggerFactory.getLogger(LoadBalancer.class);

    private WeightedRoundRobinPool cashesPool;

    public LoadBalancer(
        VirtualCashServerExtractor virtualCashServerExtractor,
        VirtualCashSettingsExtractor virtualCashSettingsExtractor
    ) {
        List<VirtualCash> virtualCashes = virtualCashServerExtractor.extract();
        // The server extractor also returns an empty list on any HTTP or I/O failure, so an
        // unreachable server leads to the settings list as well.
        if (virtualCashes.isEmpty()) {
            log.info("Virtual cashe collection from server is empty. Cashes will be initialized according to the settings");
            virtualCashes = virtualCashSettingsExtractor.extract();
        }
        cashesPool = new WeightedRoundRobinPool(virtualCashes);
    }

    /**
     * Replaces the whole pool. Clients already handed out keep working, but later calls draw from
     * the new list.
     */
    public void rebalance(List<VirtualCash> virtualCashes) {
        cashesPool = new WeightedRoundRobinPool(virtualCashes);
    }

    public VirtualCashClient getNextClient() {
        return cashesPool.getNextClient();
    }


}
