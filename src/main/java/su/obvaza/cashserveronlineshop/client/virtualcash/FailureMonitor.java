/*
 * Groups clients into clusters under random UUID keys and answers whether a client's cluster, or
 * any cluster, is currently alive.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FailureMonitor {

    /**
     * Keyed by object identity, so two clients that are equal but distinct are tracked separately.
     * A client placed in two clusters maps to the most recent one.
     */
    private final Map<VirtualCashClient, UUID> allClients = new IdentityHashMap<>(200);

    private final Map<UUID, VirtualCashClientCluster> clientClusters = new HashMap<>();

    public void createCluster(List<VirtualCashClient> clients) {
        UUID uuid = UUID.randomUUID();
        clients.forEach(client -> allClients.put(client, uuid));
        clientClusters.put(uuid, new VirtualCashClientCluster(clients));
    }

    /**
     * A client never passed to createCluster gives a null key and then a NullPointerException.
     */
    public boolean isActive(VirtualCashClient virtualCashClient) {
        UUID clusterKey = allClients.get(virtualCashClient);
        return clientClusters.get(clusterKey).isAlive();
    }

    public boolean isHaveActiveCluster() {
        return clientClusters.values().stream().anyMatch(VirtualCashClientCluster::isAlive);
    }

}
