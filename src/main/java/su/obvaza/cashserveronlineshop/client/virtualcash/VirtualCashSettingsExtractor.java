/*
 * Turns the configured URL array into virtual cash entries with sequential ids and equal weight.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;

import su.obvaza.cashserveronlineshop.client.virtualcash.domain.VirtualCash;

public class VirtualCashSettingsExtractor {

    @Value("${su.obvaza.cashserveronlineshop.client.virtualcash.url}")
    private String[] urls;

    public List<VirtualCash> extract() {
        List<VirtualCash> cashes = new ArrayList<>();
        int index = 0;
        for (String url: urls) {
            VirtualCash cash = new VirtualCash();
            // Ids follow array order, so two URLs give vpos_0 and vpos_1. Every entry gets weight
            // 100, and no REST port is set.
            cash.setId("vpos_" + index++);
            cash.setLoadWeight(100);
            cash.setHostName(url);
            cashes.add(cash);
        }
        return cashes;
    }
}
