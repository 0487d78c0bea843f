/*
 * Holds a list of virtual cash entries behind a plain getter and setter, storing and returning the
 * list as given without copying.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash.domain;

import java.util.List;

public class VirtualCashList {
    private List<VirtualCash> virtualCashes;

    public void setVirtualCashes(List<VirtualCash> virtualCashes) {
        this.virtualCashes = virtualCashes;
    }

    public List<VirtualCash> getVirtualCashes() {
        return virtualCashes;
    }
}
