/*
 * Accepts a new list of virtual cashes over PUT, fills in a default REST port where none is given,
 * and hands the list to the load balancer to rebalance.
 */
package su.obvaza.cashserveronlineshop.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import su.obvaza.cashserveronlineshop.client.virtualcash.LoadBalancer;
import su.obvaza.cashserveronlineshop.client.virtualcash.domain.VirtualCashList;

@RestController
@RequestMapping("/config")
public class ConfigurationController {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationController.class);

    @Autowired
    private LoadBalancer virtualCashBalancer;

    @Value("${default.virtual.cash.port:8090}")
    private Integer defaultVirtualCashPort;

    @PutMapping("/virtual/cashes/update")
    public void updateVirtualCashesConfig(@RequestBody VirtualCashList virtualCashList) {
        log.info("Receive request for update virtual cash configuration");

        // Mutates the received entries in place: any cash with a null restPort gets the configured
        // default, 8090 when the property is absent, before rebalance sees the list.
        virtualCashList.getVirtualCashes().stream().filter((c) -> c.getRestPort() == null).forEach((c) -> c.setRestPort(defaultVirtualCashPort));

        virtualCashBalancer.rebalance(virtualCashList.getVirtualCashes());
    }

}
