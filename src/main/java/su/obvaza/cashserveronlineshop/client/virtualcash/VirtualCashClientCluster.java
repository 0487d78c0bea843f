/*
 * Tracks failures for one group of clients and switches the group to BROKEN when enough errors
 * fall within a sliding time window. Each cluster subscribes itself to ErrorBus at construction,
 * keeps only VirtualCashError events from its own clients, and records them with timestamps.
 * Reaching the threshold marks the cluster BROKEN and starts a one-shot timer that restores ALIVE
 * after the penalty time. FailureMonitor reads the result through isAlive.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualCashClientCluster {

    private final static Logger log = LoggerFactory.getLogger(VirtualCashClientCluster.class);

    /**
     * Used as an identity set; every value is null.
     */
    private final IdentityHashMap<VirtualCashClient, Void> clients;
    private final LinkedBlockingDeque<ErrorData> errorPool;
    private final Integer criticalErrorLevel;

    private Timer penaltyTimer = null;
    /**
     * Volatile so that isAlive on other threads sees writes from the timer and the handler without
     * locking.
     */
    private volatile ClusterStatus status;

    public VirtualCashClientCluster(List<VirtualCashClient> clients) {
        this.clients = new IdentityHashMap<>();
        clients.forEach(client -> this.clients.put(client, null));
        errorPool = new LinkedBlockingDeque<>();
        status = ClusterStatus.ALIVE;
        // Integer percentage with a floor of one: 30 clients at 10% give 3, while 5 clients give
        // 50/100 = 0, which is raised to 1. Environment must already be constructed at this point.
        criticalErrorLevel = Math.max(1, clients.size() * Environment.INSTANCE.getVirtualCashClusterSettings().getErrorPercent() / 100);
        ErrorBus.subscribe(VirtualCashClient.VirtualCashError.class, this::handleError);
    }

    public boolean isAlive() {
        return status == ClusterStatus.ALIVE;
    }

    private void handleError(VirtualCashClient.VirtualCashError error) {
        if (clients.containsKey(error.getVirtualCashClient())) {
            LocalDateTime now = LocalDateTime.now();
            errorPool.addLast(new ErrorData(now));
            // Drops errors older than the catch window, 5 minutes by default, measured back from
            // this error's time. Pruning happens only when a new error arrives.
            errorPool.removeIf(e -> e.getErrorTime().plus(Environment.INSTANCE.getVirtualCashClusterSettings().getErrorCatchWindowTimeMin(), ChronoUnit.MINUTES).isBefore(now));
            log.debug("Error pool has {} errors now. Critical error level is {}", errorPool.size(), criticalErrorLevel);
            if (errorPool.size() >= criticalErrorLevel) {
                synchronized (this) {
                    status = ClusterStatus.BROKEN;
                    // Errors during a running penalty keep the status BROKEN but do not restart
                    // the timer, so recovery is counted from the first break.
                    if (penaltyTimer == null) {
                        log.debug("Error pool marked as broken. Start pinalty time");
                        penaltyTimer = new Timer();
                        penaltyTimer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // The error pool is not cleared here, so errors still inside
                                    // the window count toward the next break.
                                    synchronized (VirtualCashClientCluster.this) {
                                        penaltyTimer = null;
                                        status = ClusterStatus.ALIVE;
                                    }
                                }
                            },
                            Environment.INSTANCE.getVirtualCashClusterSettings().getPinaltyTime()
                        );
                    }
                }
            }
        }
    }

    public enum ClusterStatus {
        ALIVE, BROKEN
    }

    private static class ErrorData {

        @Getter
        private final LocalDateTime errorTime;

        public ErrorData(LocalDateTime errorTime) {
            this.errorTime = errorTime;
        }
    }

}
