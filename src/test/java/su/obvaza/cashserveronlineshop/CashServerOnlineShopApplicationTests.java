/*
 * Starts the whole application on a random port and drives its HTTP endpoints while MockWebServers
 * answer its outgoing calls. Each test queues canned responses, sends a request, checks the reply,
 * and then reads back what each server received, in order per server. The servers and their
 * response queues are static and outlive a single test. forgetRequests clears only recorded
 * requests, so every response a test queues must also be used up by that test. Bodies are compared
 * leniently by JSONAssert: expected fields must match, and extra fields are allowed.
 */
package su.obvaza.cashserveronlineshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.skyscreamer.jsonassert.JSONAssert.assertEquals;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The service as it starts, with MockWebServers standing for the Cash Server and two virtual cashes. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CashServerOnlineShopApplicationTests {

    static final MockWebServer cashServer = new MockWebServer();
    static final MockWebServer virtualCash = new MockWebServer();
    /**
     * Not wired into any property, so it only receives traffic after a configuration update points
     * the service at its port.
     */
    static final MockWebServer otherVirtualCash = new MockWebServer();
    /**
     * A 404 body shaped like ErrorInfo, used to answer a lookup of a check the Cash Server does
     * not hold.
     */
    static final String NOT_FOUND = "{\"errorCode\":404,\"message\":\"not found\",\"url\":\"/\",\"errorClassName\":\"NotFound\"}";

    @Autowired
    TestRestTemplate rest;

    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) {
        // With fail-fast set, a server whose queue is empty answers at once with an error instead
        // of blocking, so an unexpected extra call shows up in the reply rather than hanging the
        // test.
        for (MockWebServer server : new MockWebServer[]{cashServer, virtualCash, otherVirtualCash}) {
            ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
        }
        registry.add("su.obvaza.cashserveronlineshop.client.cs.url", () -> cashServer.url("/").toString());
        // Unlike the Cash Server, the virtual cash address is given as host and port with no
        // scheme or path.
        registry.add("su.obvaza.cashserveronlineshop.client.virtualcash.url", () -> "localhost:" + virtualCash.getPort());
    }

    @BeforeEach
    void forgetRequests() throws InterruptedException {
        // takeRequest returns null once nothing arrives within 1 ms, which ends the loop after
        // every request left over from earlier tests has been discarded.
        for (MockWebServer server : new MockWebServer[]{cashServer, virtualCash, otherVirtualCash}) {
            while (server.takeRequest(1, TimeUnit.MILLISECONDS) != null) ;
        }
    }

    /**
     * Queues one response per body, all with the same status; a server hands them out first in,
     * first out.
     */
    static void answer(MockWebServer server, int code, String... bodies) {
        for (String body : bodies) {
            server.enqueue(new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body));
        }
    }

    /**
     * Takes the next recorded request, waiting up to 5 seconds. The request line includes the
     * query string, and a null body skips the body check.
     */
    static void received(MockWebServer server, String requestLine, String body) throws Exception {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(requestLine, request.getMethod() + " " + request.getPath());
        if (body != null) {
            // false selects lenient comparison, so the request may carry fields the expectation
            // leaves out.
            assertEquals(body, request.getBody().readUtf8(), false);
        }
    }

    ResponseEntity<String> send(HttpMethod method, String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The relative path is resolved against the random port by TestRestTemplate.
        return rest.exchange(path, method, new HttpEntity<>(body, headers), String.class);
    }

    static void assertAnswer(int status, String body, ResponseEntity<String> response) throws Exception {
        // The response body is the failure message, so a wrong status shows the error the service
        // returned.
        assertEquals(status, response.getStatusCodeValue(), response.getBody());
        assertEquals(body, response.getBody(), false);
    }

    @Test
    void version() throws Exception {
        assertAnswer(200, "{\"version\":\"v1\"}", rest.getForEntity("/online/shop/version", String.class));
    }

    @Test
    void updatedVirtualCashesTakeLaterCalculations() throws Exception {
        String update = "{\"virtualCashes\":[{\"ip\":\"localhost\",\"restPort\":%d,\"loadWeight\":100}]}";
        // This request has no /online/shop prefix, and a later request in this test uses it, so
        // both forms of the path must reach the same endpoint.
        assertEquals(200, send(HttpMethod.PUT, "/config/virtual/cashes/update", String.format(update, otherVirtualCash.getPort())).getStatusCodeValue());
        answer(otherVirtualCash, 200, "{\"identifier\":\"U1\"}");
        assertAnswer(200, "{\"identifier\":\"U1\"}", send(HttpMethod.POST, "/receipt/calculate", "{\"identifier\":\"U1\"}"));
        received(otherVirtualCash, "POST /calculateDiscount", "{\"identifier\":\"U1\"}");

        // Switching the pool back to virtualCash means the U2 calculation only succeeds if the new
        // list replaced the old one.
        send(HttpMethod.PUT, "/online/shop/config/virtual/cashes/update", String.format(update, virtualCash.getPort()));
        answer(virtualCash, 200, "{\"identifier\":\"U2\"}");
        assertAnswer(200, "{\"identifier\":\"U2\"}", send(HttpMethod.POST, "/receipt/calculate", "{\"identifier\":\"U2\"}"));
    }

    @Test
    void calculateStoresTheCheckOnceWhenTotal() throws Exception {
        String check = "{\"identifier\":\"C1\",\"cards\":[{\"number\":\"77\"}],\"coupons\":[{\"number\":\"5\"}]}";
        // Two identical answers are queued: one for the plain calculation and one for the total
        // calculation that follows.
        answer(virtualCash, 200, "{\"identifier\":\"C1\",\"sum\":6}", "{\"identifier\":\"C1\",\"sum\":6}");
        assertAnswer(200, "{\"identifier\":\"C1\",\"sum\":6}", send(HttpMethod.POST, "/online/shop/receipt/calculate", check));
        received(virtualCash, "POST /calculateDiscount", check);

        answer(cashServer, 404, NOT_FOUND);
        answer(cashServer, 200, "{}");
        // With istotal, the service first looks the check up on the Cash Server; the 404 means it
        // is not stored yet, so it is posted as NOT_PAID with shopcode All. The clusterid query
        // parameter is forwarded as clusterId=7.
        assertAnswer(200, "{\"sum\":6}", send(HttpMethod.POST, "/receipt/calculate?istotal=true&clusterid=7", check));
        received(cashServer, "GET /dictionaries/onlinechecks/C1?clusterId=7", null);
        received(cashServer, "POST /dictionaries/onlinechecks?clusterId=7", "{\"documentid\":\"C1\",\"state\":\"NOT_PAID\",\"shopcode\":\"All\"}");

        // Now the lookup finds C1 already stored as NOT_PAID, and the same total calculation is
        // expected to fail with 400 NotUniqueIdentifierException.
        answer(cashServer, 200, "{\"documentid\":\"C1\",\"state\":\"NOT_PAID\"}");
        assertAnswer(400, "{\"errorClassName\":\"NotUniqueIdentifierException\"}",
                send(HttpMethod.POST, "/online/shop/receipt/calculate?istotal=true&clusterid=7", check));
    }

    @Test
    void calculateGroupAnswersTheChecksThatSucceeded() throws Exception {
        answer(virtualCash, 200, "{\"sum\":1}", "{\"sum\":2}");
        // The third calculation gets a 500, and the reply is expected to hold only the two sums
        // that came back.
        answer(virtualCash, 500, "down");
        ResponseEntity<String> response = send(HttpMethod.POST, "/online/shop/receipt/calculateGroup",
                "[{\"identifier\":\"G1\"},{\"identifier\":\"G2\"},{\"identifier\":\"G3\"}]");
        assertAnswer(200, "[{\"sum\":1},{\"sum\":2}]", response);
    }

    @Test
    void spendReservesBonusesOnTheCalculatedCheck() throws Exception {
        answer(cashServer, 404, NOT_FOUND);
        // The first answer is the discount calculation (sum 20). The second is the bonus spend,
        // whose request carries that calculated check plus bonusSum taken from spendSum=5.
        answer(virtualCash, 200, "{\"identifier\":\"S1\",\"sum\":20}", "{\"identifier\":\"S1\",\"sum\":15,\"bonusSum\":5}");
        answer(cashServer, 200, "{}");
        assertAnswer(200, "{\"sum\":15,\"bonusSum\":5}", send(HttpMethod.POST, "/receipt/spend?spendSum=5", "{\"identifier\":\"S1\"}"));
        received(virtualCash, "POST /calculateDiscount", null);
        received(virtualCash, "POST /spendBonus", "{\"check\":{\"identifier\":\"S1\",\"sum\":20},\"bonusSum\":5}");
        // Without a clusterid parameter the service still sends clusterId, with an empty value.
        received(cashServer, "GET /dictionaries/onlinechecks/S1?clusterId=", null);
        received(cashServer, "POST /dictionaries/onlinechecks?clusterId=", "{\"documentid\":\"S1\",\"state\":\"NOT_PAID\"}");
    }

    @Test
    void totalRegistersOnePayStatusPerPayment() throws Exception {
        // The virtual cash returns one identifier per payment; each one becomes a paystatus record
        // on the Cash Server.
        answer(virtualCash, 200, "{\"identifiers\":[\"p1\",\"p2\"]}");
        answer(cashServer, 404, NOT_FOUND);
        // The Cash Server answers in this order: a 404 for the check lookup, an empty paystatus
        // list, then three writes (the new check and two payment statuses).
        answer(cashServer, 200, "[]", "{}", "{}", "{}");
        assertAnswer(200, "{\"id\":\"T1\"}", send(HttpMethod.POST, "/online/shop/receipt/total",
                "{\"check\":{\"identifier\":\"T1\",\"cashCode\":\"3\"},\"payments\":[{\"amount\":5},{\"amount\":6}]}"));
        received(virtualCash, "POST /total", "{\"check\":{\"identifier\":\"T1\"},\"payments\":[{\"amount\":5},{\"amount\":6}]}");
        received(cashServer, "GET /dictionaries/onlinechecks/T1?clusterId=", null);
        received(cashServer, "GET /onlinecheck/paystatus/T1?clusterId=", null);
        received(cashServer, "POST /dictionaries/onlinechecks?clusterId=",
                "{\"documentid\":\"T1\",\"cashcode\":\"3\",\"state\":\"ONLINE_PAYING\",\"onlinePaymentStatus\":\"NOT_CONFIRM\"}");
        received(cashServer, "POST /onlinecheck/paystatus?clusterId=", "{\"paymentstatusid\":\"p1\",\"documentid\":\"T1\",\"status\":\"NOT_CONFIRM\"}");
        received(cashServer, "POST /onlinecheck/paystatus?clusterId=", "{\"paymentstatusid\":\"p2\",\"status\":\"NOT_CONFIRM\"}");
    }

    @Test
    void totalMovesAStoredCheckToOnlinePaying() throws Exception {
        answer(virtualCash, 200, "{\"identifiers\":[\"p3\"]}");
        // For an already stored check, the three answers cover the lookup, the PUT that changes
        // its state and one paystatus POST. No paystatus list is read in this case.
        answer(cashServer, 200, "{\"documentid\":\"T2\",\"state\":\"NOT_PAID\"}", "", "{}");
        assertAnswer(200, "{\"id\":\"T2\"}", send(HttpMethod.POST, "/receipt/total", "{\"check\":{\"identifier\":\"T2\"},\"payments\":[{\"amount\":5}]}"));
        received(cashServer, "GET /dictionaries/onlinechecks/T2?clusterId=", null);
        received(cashServer, "PUT /dictionaries/onlinechecks/T2?clusterId=", "{\"state\":\"ONLINE_PAYING\",\"onlinePaymentStatus\":\"NOT_CONFIRM\"}");
        received(cashServer, "POST /onlinecheck/paystatus?clusterId=", "{\"paymentstatusid\":\"p3\",\"status\":\"NOT_CONFIRM\"}");

        // A check that is already ONLINE_PAYING, followed by the queued 404, is expected to come
        // back to the caller as 404 with the Cash Server's message.
        answer(cashServer, 200, "{\"documentid\":\"T2\",\"state\":\"ONLINE_PAYING\"}");
        answer(cashServer, 404, NOT_FOUND);
        assertAnswer(404, "{\"message\":\"not found\"}", send(HttpMethod.POST, "/receipt/total", "{\"check\":{\"identifier\":\"T2\"},\"payments\":[{\"amount\":5}]}"));
    }

    @Test
    void documentInfoTakesEachPaymentsFiscalStatus() throws Exception {
        answer(cashServer, 200, "{\"documentid\":\"D1\",\"state\":\"ONLINE_PAYING\",\"onlinePaymentStatus\":\"NOT_CONFIRM\"}",
                "[{\"paymentstatusid\":\"p1\",\"documentid\":\"D1\",\"status\":\"NOT_CONFIRM\"},"
                        + "{\"paymentstatusid\":\"p2\",\"documentid\":\"D1\",\"status\":\"NOT_CONFIRM\"}]", "", "", "");
        // The virtual cash maps each payment id to its fiscal document. Status done is expected to
        // become SUCCESS, and status fail with an error is expected to become FAIL.
        answer(virtualCash, 200, "{\"p1\":{\"payload\":{\"status\":\"done\"}},\"p2\":{\"payload\":{\"status\":\"fail\"},\"error\":\"no\"}}");
        // The reply is keyed by the check's overall status, FAIL here because one payment failed,
        // and maps each payment to its own status.
        assertAnswer(200, "{\"FAIL\":{\"p1\":\"SUCCESS\",\"p2\":\"FAIL\"}}", rest.getForEntity("/online/shop/receipt/getDocumentInfo/D1", String.class));
        received(virtualCash, "POST /getDocumentsInfo", "{\"identifiers\":[\"p1\",\"p2\"]}");
        received(cashServer, "GET /dictionaries/onlinechecks/D1?clusterId=", null);
        received(cashServer, "GET /onlinecheck/paystatus/D1?clusterId=", null);
        received(cashServer, "PUT /onlinecheck/paystatus/D1?clusterId=", "{\"paymentstatusid\":\"p1\",\"status\":\"SUCCESS\"}");
        received(cashServer, "PUT /onlinecheck/paystatus/D1?clusterId=", "{\"paymentstatusid\":\"p2\",\"status\":\"FAIL\"}");
        // After both payment statuses are written, the check's overall onlinePaymentStatus is
        // updated to FAIL.
        received(cashServer, "PUT /dictionaries/onlinechecks/D1?clusterId=", "{\"onlinePaymentStatus\":\"FAIL\"}");

        String payingCheck = "{\"documentid\":\"D2\",\"state\":\"ONLINE_PAYING\",\"onlinePaymentStatus\":\"NOT_CONFIRM\"}";
        // Only three answers are queued: reading the check, reading its payments and one write. p1
        // moves to SUCCESS, while p2 stays NOT_CONFIRM because its status is wait.
        answer(cashServer, 200, payingCheck, "[{\"paymentstatusid\":\"p1\",\"status\":\"NOT_CONFIRM\"},{\"paymentstatusid\":\"p2\",\"status\":\"NOT_CONFIRM\"}]", "");
        answer(virtualCash, 200, "{\"p1\":{\"payload\":{\"status\":\"done\"}},\"p2\":{\"payload\":{\"status\":\"wait\"}}}");
        assertAnswer(200, "{\"NOT_CONFIRM\":{\"p1\":\"SUCCESS\",\"p2\":\"NOT_CONFIRM\"}}", rest.getForEntity("/receipt/getDocumentInfo/D2", String.class));

        answer(cashServer, 200, payingCheck, "[{\"paymentstatusid\":\"p1\",\"status\":\"NOT_CONFIRM\"}]");
        // Here the write for p1 hits the queued 404, and that status is expected in the reply.
        answer(cashServer, 404, NOT_FOUND);
        answer(virtualCash, 200, "{\"p1\":{\"payload\":{\"status\":\"done\"}}}");
        assertAnswer(404, "{\"message\":\"not found\"}", rest.getForEntity("/receipt/getDocumentInfo/D2", String.class));
    }

    @Test
    void savePayedCheckStoresTheNewCheckAndClosesTheOld() throws Exception {
        // The three answers are the old check's lookup, the POST of the new check and the PUT that
        // closes the old one.
        answer(cashServer, 200, "{\"documentid\":\"OLD\",\"state\":\"ONLINE_PAYING\",\"onlinePaymentStatus\":\"SUCCESS\"}", "{}", "");
        assertAnswer(200, "{\"id\":\"NEW\"}", send(HttpMethod.POST, "/online/shop/receipt/savepayedcheck/OLD", "{\"identifier\":\"NEW\",\"cashcode\":\"4\"}"));
        received(cashServer, "GET /dictionaries/onlinechecks/OLD?clusterId=", null);
        received(cashServer, "POST /dictionaries/onlinechecks?clusterId=",
                "{\"documentid\":\"NEW\",\"cashcode\":\"4\",\"state\":\"NEW\",\"onlinePaymentStatus\":\"SUCCESS\",\"sourcedocumentid\":\"OLD\"}");
        received(cashServer, "PUT /dictionaries/onlinechecks/OLD?clusterId=", "{\"state\":\"ONLINE_CLOSED\"}");

        // An old check that is already ONLINE_CLOSED is expected to be rejected with 400
        // IllegalArgumentException.
        answer(cashServer, 200, "{\"documentid\":\"OLD\",\"state\":\"ONLINE_CLOSED\",\"onlinePaymentStatus\":\"SUCCESS\"}");
        assertAnswer(400, "{\"errorClassName\":\"IllegalArgumentException\"}",
                send(HttpMethod.POST, "/receipt/savepayedcheck/OLD", "{\"identifier\":\"NEW\"}"));

        answer(cashServer, 200, "{\"documentid\":\"OLD\",\"state\":\"ONLINE_PAYING\",\"onlinePaymentStatus\":\"SUCCESS\"}", "{}");
        // The new check is posted, but closing the old one gets a 404, which becomes the reply.
        answer(cashServer, 404, NOT_FOUND);
        assertAnswer(404, "{\"message\":\"not found\"}", send(HttpMethod.POST, "/receipt/savepayedcheck/OLD", "{\"identifier\":\"NEW\"}"));
    }

    @Test
    void errorsAreAnsweredWithErrorInfo() throws Exception {
        // An empty identifier is expected to be rejected with 400 before any mock is asked, since
        // none has a response queued.
        assertAnswer(400, "{\"errorCode\":400,\"url\":\"/online/shop/receipt/calculate\",\"errorClassName\":\"IllegalArgumentException\"}",
                send(HttpMethod.POST, "/online/shop/receipt/calculate", "{\"identifier\":\"\"}"));

        answer(cashServer, 404, NOT_FOUND);
        answer(virtualCash, 200, "{}");
        answer(cashServer, 409, "{\"errorCode\":409,\"message\":\"taken\",\"url\":\"/x\",\"errorClassName\":\"Conflict\"}");
        // A 409 ErrorInfo from the Cash Server keeps its code, message and class in the reply. url
        // is left out of the expectation, so it is not checked.
        assertAnswer(409, "{\"errorCode\":409,\"message\":\"taken\",\"errorClassName\":\"Conflict\"}",
                send(HttpMethod.POST, "/receipt/calculate?istotal=true", "{\"identifier\":\"E1\"}"));

        answer(cashServer, 404, NOT_FOUND);
        // E2 is not stored, but its payment list already holds a SUCCESS status, so a new total is
        // expected to fail with 400. No virtual cash answer is queued for it.
        answer(cashServer, 200, "[{\"paymentstatusid\":\"p0\",\"documentid\":\"E2\",\"status\":\"SUCCESS\"}]");
        assertAnswer(400, "{\"errorClassName\":\"IllegalArgumentException\"}",
                send(HttpMethod.POST, "/receipt/total", "{\"check\":{\"identifier\":\"E2\"},\"payments\":[{\"amount\":5}]}"));

        // A paying check with an empty payment list is expected to make getDocumentInfo answer
        // 400.
        answer(cashServer, 200, "{\"documentid\":\"E3\",\"state\":\"ONLINE_PAYING\",\"onlinePaymentStatus\":\"NOT_CONFIRM\"}", "[]");
        assertAnswer(400, "{\"errorClassName\":\"IllegalArgumentException\"}", rest.getForEntity("/receipt/getDocumentInfo/E3", String.class));
    }
}
