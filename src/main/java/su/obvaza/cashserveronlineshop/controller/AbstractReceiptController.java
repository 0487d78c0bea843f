/*
 * Base for receipt controllers, giving them two back ends: virtual cash clients chosen by the
 * session load balancer, and the Cash Server REST client. Virtual-cash operations go through
 * executeFunction, which picks a client either freely or tied to the current HTTP session. Cash
 * Server helpers call the Retrofit client synchronously and pass each response through checkError,
 * so error statuses become ReturnErrorException with the decoded ErrorInfo. Connect and read
 * timeouts map to CashServerConnectionException, and other I/O failures to
 * InternalServerException. A shared Gson instance serialises objects for subclasses.
 */
package su.obvaza.cashserveronlineshop.controller;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.ui.ModelMap;
import org.springframework.web.context.request.RequestContextHolder;

import retrofit2.Converter;
import retrofit2.Response;

import su.obvaza.cashserveronlineshop.client.cs.CashServerClient;
import su.obvaza.cashserveronlineshop.client.cs.domain.OnlineCheck;
import su.obvaza.cashserveronlineshop.client.cs.domain.OnlineCheckPayStatus;
import su.obvaza.cashserveronlineshop.client.virtualcash.SessionLoadBalancer;
import su.obvaza.cashserveronlineshop.client.virtualcash.VirtualCashClient;
import su.obvaza.cashserveronlineshop.client.virtualcash.domain.Check;
import su.obvaza.cashserveronlineshop.client.virtualcash.domain.Document;
import su.obvaza.cashserveronlineshop.domain.ErrorInfo;
import su.obvaza.cashserveronlineshop.exception.CashServerConnectionException;
import su.obvaza.cashserveronlineshop.exception.InternalServerException;
import su.obvaza.cashserveronlineshop.exception.ReturnErrorException;

public class AbstractReceiptController {

    private static final Logger log = LoggerFactory.getLogger(AbstractReceiptController.class);
    /**
     * Shared by every subclass. serializeNulls makes a null field appear as {"n":null} rather than
     * being dropped, and Date values are written as year-month-day.
     */
    private static Gson gson = new GsonBuilder().serializeNulls().setDateFormat("yyyy-MM-dd").create();

    @Autowired
    private SessionLoadBalancer virtualCashBalancer;
    @Autowired
    protected CashServerClient cashServerClient;
    /**
     * Supplied by the errorConverter bean, which decodes error bodies with the same Jackson
     * factory the Cash Server client uses.
     */
    @Autowired
    private Converter<ResponseBody, ErrorInfo> errorConverter;

    /**
     * Does nothing for a null response, a successful one, or an error without a body. Otherwise it
     * decodes the body and throws with the response's own status, e.g. a 404 becomes
     * ReturnErrorException carrying HttpStatus.NOT_FOUND. HttpStatus.valueOf throws
     * IllegalArgumentException for a code Spring does not know.
     */
    private void checkError(Response<?> response) throws IOException, ReturnErrorException {
        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
            ErrorInfo errorInfo = errorConverter.convert(response.errorBody());
            log.warn("Response error: {} - {}", errorInfo.getErrorCode(), errorInfo.getMessage());
            throw new ReturnErrorException(errorInfo, HttpStatus.valueOf(response.code()));
        }
    }

    /**
     * Passes false, so discount calculation is not tied to the session, unlike spend, total and
     * documentsInfo, which pass true.
     */
    protected ModelMap calculateDiscount(Check check) throws ReturnErrorException {
        return executeFunction(client -> client.calculateDiscount(check), false);
    }

    /**
     * isNeedSave selects session affinity: true asks the balancer for a client keyed by the
     * current HTTP session id, false asks for any next client. The function's result is returned
     * untouched.
     */
    protected ModelMap executeFunction(Function<VirtualCashClient, ModelMap> clientFunction, boolean isNeedSave) throws ReturnErrorException {
        VirtualCashClient virtualCashClient;

        if (isNeedSave) {
            // currentRequestAttributes throws IllegalStateException when no request is bound to
            // the thread, so session-bound calls must run on the request-handling thread.
            virtualCashClient = virtualCashBalancer.getNextClient(RequestContextHolder.currentRequestAttributes().getSessionId());
        } else {
            virtualCashClient = virtualCashBalancer.getNextClient();
        }

        return clientFunction.apply(virtualCashClient);
    }

    protected ModelMap spend(ModelMap check) throws ReturnErrorException {
        return executeFunction(client -> client.spend(check), true);
    }

    protected ModelMap total(Document doc) throws ReturnErrorException {
        return executeFunction(client -> client.total(doc), true);
    }

    protected ModelMap documentsInfo(Map<String, List<String>> documentIds) throws ReturnErrorException {
        return executeFunction(client -> client.getDocumentsInfo(documentIds), true);
    }

    /**
     * Returns true only on success. An error response with a body throws through checkError, while
     * one without a body yields false.
     */
    protected boolean setOnlineCheck(String clusterId, OnlineCheck onlineCheck) throws ReturnErrorException {
        // ConnectException and SocketTimeoutException are both IOExceptions, so their catch must
        // come before the IOException one, or the code would not compile.
        try {

            Response<ModelMap> res = cashServerClient.setOnlineCheck(clusterId, onlineCheck).execute();
            checkError(res);
            return res != null && res.isSuccessful();

        } catch (ConnectException | SocketTimeoutException e) {
            log.error(e.getMessage(), e);
            throw new CashServerConnectionException("Failed to connect to Cash Server", e);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new InternalServerException("Can't save data on Cash Server", e);
        }
    }

    /**
     * Reports failure only by exception. Its parameters are documentId then clusterId, matching
     * the client call, whereas updatePayStatus below takes clusterId first and reorders them when
     * calling the client.
     */
    protected void updateOnlineCheck(String documentId, String clusterId, OnlineCheck onlineCheck) throws ReturnErrorException {
        try {

            checkError(cashServerClient.updateOnlineCheck(documentId, clusterId, onlineCheck).execute());

        } catch (ConnectException | SocketTimeoutException e) {
            log.error(e.getMessage(), e);
            throw new CashServerConnectionException("Failed to connect to Cash Server", e);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new InternalServerException("Can't save data on Cash Server", e);
        }
    }

    protected void updatePayStatus(String clusterId, String documentId, OnlineCheckPayStatus onlineCheckPayStatus) throws ReturnErrorException {
        try {

            checkError(cashServerClient.updateOnlineCheckPayStatus(documentId, clusterId, onlineCheckPayStatus).execute());

        } catch (ConnectException | SocketTimeoutException e) {
            log.error(e.getMessage(), e);
            throw new CashServerConnectionException("Failed to connect to Cash Server", e);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new InternalServerException("Can't save data on Cash Server", e);
        }
    }

    protected boolean setPayStatus(String clusterId, OnlineCheckPayStatus payStatus) throws ReturnErrorException {
        try {

            Response<ModelMap> res = cashServerClient.setPayStatus(clusterId, payStatus).execute();
            checkError(res);
            return res != null && res.isSuccessful();

        } catch (ConnectException | SocketTimeoutException e) {
            log.error(e.getMessage(), e);
            throw new CashServerConnectionException("Failed to connect to Cash Server", e);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new InternalServerException("Can't save data on Cash Server", e);
        }
    }

    /**
     * Unlike the other helpers, an error status from the Cash Server is logged and turned into
     * null, so callers cannot tell a missing check from any other error response. Connection and
     * I/O failures still throw.
     */
    protected OnlineCheck getOnlineCheck(String clusterId, String documentId) {
        try {

            Response<OnlineCheck> res = cashServerClient.getOnlineCheck(documentId, clusterId).execute();
            checkError(res);
            return res != null ? res.body() : null;

        } catch (ReturnErrorException e) {
            log.warn(e.getMessage());
            return null;
        } catch (ConnectException | SocketTimeoutException e) {
            log.error(e.getMessage(), e);
            throw new CashServerConnectionException("Failed to connect to Cash Server", e);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new InternalServerException("Can't get data from Cash Server", e);
        }
    }

    /**
     * Error statuses propagate as ReturnErrorException here; a successful response returns its
     * body, which Retrofit may leave null.
     */
    protected List<OnlineCheckPayStatus> getOnlineCheckPayStatus(String clusterId, String documentId) throws ReturnErrorException {
        try {

            Response<List<OnlineCheckPayStatus>> res = cashServerClient.getOnlineCheckPayStatus(documentId, clusterId).execute();
            checkError(res);
            return res != null ? res.body() : null;

        } catch (ConnectException | SocketTimeoutException e) {
            log.error(e.getMessage(), e);
            throw new CashServerConnectionException("Failed to connect to Cash Server", e);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new InternalServerException("Can't get data from Cash Server", e);
        }
    }

    protected boolean isExistOnlineCheckPay(String documentId, String clusterId) throws ReturnErrorException {
        try {

            Response<Boolean> res = cashServerClient.isExistOnlineCheckPay(documentId, clusterId).execute();
            checkError(res);
            // The Boolean body is unboxed into the primitive return value.
            return res.body();

        } catch (ConnectException | SocketTimeoutException e) {
            log.error(e.getMessage(), e);
            throw new CashServerConnectionException("Failed to connect to Cash Server", e);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new InternalServerException("Can't get data from Cash Server", e);
        }
    }

    /**
     * Uses the shared Gson, so output keeps null fields and the yyyy-MM-dd date format.
     */
    protected String convertToJson(Object source) {
        return gson.toJson(source);
    }

}
