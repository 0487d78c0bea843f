/*
 * Holds the cluster failure settings and publishes the last publicly constructed instance through
 * a static field, which cluster code reads directly instead of having it passed in.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.factory.annotation.Value;

@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
public class Environment {

    private final VirtualCashClusterSettings virtualCashClusterSettings;

    public static Environment INSTANCE = null;

    /**
     * Must run before any VirtualCashClientCluster is built, because clusters read INSTANCE in
     * their constructor and again while handling errors.
     */
    public Environment(VirtualCashClusterSettings virtualCashClusterSettings) {
        this.virtualCashClusterSettings = virtualCashClusterSettings;
        INSTANCE = this;
    }
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class VirtualCashClusterSettings {

        /** Error percent from all vpos neseccary to switch cluster to broken mode */
        @Value("${virtualCashCluster.error.percent:10}")
        private Integer errorPercent;

        /**
         * The field initialisers match the placeholder defaults, so 5 minutes and 300000 ms (5 ×
         * 60 × 1000) also apply when the object is built without injection. errorPercent has no
         * initialiser and stays null in that case.
         */
        @Value("${virtualCashCluster.error.catch.window.time.min:5}")
        private Integer errorCatchWindowTimeMin = 5;

        @Value("${virtualCashCluster.error.penalty.time.ms:300000}")
        private Long pinaltyTime = 5 * 60 * 1000L;

    }


}
