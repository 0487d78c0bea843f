/*
 * Registers the virtual-cash balancing beans: two extractors and a SessionLoadBalancer that
 * receives both, plus cache limits read from properties. The whole class is skipped unless an
 * EnvironmentConfiguration bean is present. The balancer waits for the HTTP client factory and
 * environment beans to be created first.
 */
package su.obvaza.cashserveronlineshop.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

import su.obvaza.cashserveronlineshop.client.virtualcash.SessionLoadBalancer;
import su.obvaza.cashserveronlineshop.client.virtualcash.VirtualCashServerExtractor;
import su.obvaza.cashserveronlineshop.client.virtualcash.VirtualCashSettingsExtractor;

@Configuration
@ConditionalOnBean(EnvironmentConfiguration.class)
public class BalancerConfiguration {

    @Bean
    public VirtualCashServerExtractor virtualCashServerExtractor() {
        return new VirtualCashServerExtractor();
    }

    @Bean
    public VirtualCashSettingsExtractor virtualCashSettingsExtractor() {
        return new VirtualCashSettingsExtractor();
    }

    /**
     * The bean names in DependsOn match the httpClientFactory and onlineShopEnvironment factory
     * methods in EnvironmentConfiguration, so renaming either method breaks startup. Both cache
     * properties default to 1000 when unset.
     */
    @Bean
    @DependsOn({"httpClientFactory", "onlineShopEnvironment"})
    public SessionLoadBalancer loadBalancer(VirtualCashServerExtractor virtualCashServerExtractor,
                                                              VirtualCashSettingsExtractor virtualCashSettingsExtractor,
                                                              @Value("${loadBalancer.session.maxCacheSize:1000}")
                                                              Integer maxCacheSize,
                                                              @Value("${loadBalancer.session.expireCacheTimeMin:1000}")
                                                              Integer expireCacheTimeMin) {
        return new SessionLoadBalancer(virtualCashServerExtractor, virtualCashSettingsExtractor, maxCacheSize, expireCacheTimeMin);
    }

}
