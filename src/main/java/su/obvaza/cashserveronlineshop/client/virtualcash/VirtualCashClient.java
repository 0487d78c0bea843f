/*
 * Defines the four virtual cash operations and the unchecked error raised when one of them fails;
 * the error carries the failing client.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import java.util.List;
import java.util.Map;

import org.springframework.ui.ModelMap;

import su.obvaza.cashserveronlineshop.client.virtualcash.domain.Check;
import su.obvaza.cashserveronlineshop.client.virtualcash.domain.Document;

public interface VirtualCashClient {

    public ModelMap calculateDiscount(Check check);

    public ModelMap spend(ModelMap check);

    public ModelMap total(Document doc);

    public ModelMap getDocumentsInfo(Map<String, List<String>> documentsId);

    static class VirtualCashError extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private final VirtualCashClient virtualCashClient;

        public VirtualCashError(VirtualCashClient virtualCashClient, String message) {
            super(message);
            this.virtualCashClient = virtualCashClient;

            // Constructing the error already notifies ErrorBus listeners, before it is thrown and
            // even if it never is. Listeners receive the object before its constructor has
            // returned.
            ErrorBus.fire(this);
        }

        public VirtualCashClient getVirtualCashClient() {
            return virtualCashClient;
        }

    }

}
