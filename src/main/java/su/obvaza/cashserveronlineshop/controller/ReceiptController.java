/*
 * Exposes REST endpoints under "receipt" that calculate discounts for checks, reserve bonus sums,
 * close checks, poll payment registration and save the paid check, keeping one OnlineCheck record
 * per document id and cluster through the inherited getOnlineCheck, setOnlineCheck and
 * updateOnlineCheck calls. A record is created as NOT_PAID by /calculate with istotal or by
 * /spend. /total then moves it, or a fresh record, to ONLINE_PAYING with payment status
 * NOT_CONFIRM and stores one pay status per identifier its result returns. /getDocumentInfo polls
 * those pay statuses and settles the check as SUCCESS or FAIL, and /savepayedcheck then requires
 * ONLINE_PAYING plus SUCCESS, writes a NEW record linked to the old one and marks the old one
 * ONLINE_CLOSED. Creating endpoints look up the id first and reject it if a record already exists.
 */
package su.obvaza.cashserveronlineshop.controller;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.ui.ModelMap;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

import su.obvaza.cashserveronlineshop.client.cs.domain.OnlineCheck;
import su.obvaza.cashserveronlineshop.client.cs.domain.OnlineCheckPayStatus;
import su.obvaza.cashserveronlineshop.client.cs.domain.OnlineCheckStatus;
import su.obvaza.cashserveronlineshop.client.cs.domain.OnlinePaymentStatus;
import su.obvaza.cashserveronlineshop.client.virtualcash.domain.Check;
import su.obvaza.cashserveronlineshop.client.virtualcash.domain.Document;
import su.obvaza.cashserveronlineshop.exception.NotUniqueIdentifierException;
import su.obvaza.cashserveronlineshop.exception.ReturnErrorException;

@RestController
@RequestMapping("receipt")
public class ReceiptController extends AbstractReceiptController {

    private static final Logger log = LoggerFactory.getLogger(ReceiptController.class);

    private static final String SHOPCODE_CANT_BE_EMPTY_MSG = "Parameter shopcode can't be empty";
    private static final String CLUSTERID_CANT_BE_NULL_MSG = "Parameter clusterid can't be null";
    private static final String ID_CANT_BE_EMPTY_MSG = "Identifier in request body can't be empty";
    /**
     * Key in the result map; it is filled from check.getDontChange() only when the calculation
     * result lacks it, so the stored JSON and the response both carry it.
     */
    private static final String DONT_CHANGE = "dontChange";
    /**
     * Pretty-printing instance used only by logPretty, so its output appears only in trace logs.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Falls back to 2 when the property is not set; the value sizes a pool that
     * calculateGroupDiscount builds anew for each request.
     */
    @Value("${su.obvaza.calculate-group.thread-pool-size:2}")
    private Integer calcuateGroupTPSize;

    @PostMapping("/calculate")
    @ApiOperation(value = "Рассчитать дисконтные и бонусные воздействия")
    public ModelMap calculateDiscount(@RequestBody Check check,
                                      @ApiParam(value = "Код интернет магазина") @RequestParam(value = "shopcode", defaultValue = "All") String shopCode,
                                      @ApiParam(value = "Кластер магазина") @RequestParam(value = "clusterid", required = false, defaultValue = "") String clusterId,
                                      @ApiParam(value = "Сохранять чек на КС для возможности оплаты на обычной кассе, чек может быть сохранен только раз") @RequestParam(value = "istotal", required = false, defaultValue = "false") Boolean isTotal)
            throws ReturnErrorException {
        // Spring's Assert throws IllegalArgumentException, so these checks stop the request before
        // anything is calculated or stored; StringUtils.isEmpty is true for both null and "".
        Assert.isTrue(!StringUtils.isEmpty(shopCode), SHOPCODE_CANT_BE_EMPTY_MSG);
        // An omitted clusterid query parameter arrives as "" because of its default value, which
        // passes this check.
        Assert.notNull(clusterId, CLUSTERID_CANT_BE_NULL_MSG);
        Assert.isTrue(!StringUtils.isEmpty(check.getIdentifier()), ID_CANT_BE_EMPTY_MSG);
        log.trace("Request calculate() with params: documentId={}, shopCode={}, clusterId={}, isTotal={}", check.getIdentifier(), shopCode, clusterId, isTotal);
        logPretty("[spend] data from request:{}", check);
        // With isTotal the result is also stored as an online check, and because of the lookup
        // below this can succeed only once per identifier.
        if (isTotal) {
            // The lookup comes before the calculation, so a duplicate id is rejected without
            // calling the single-argument calculateDiscount overload.
            OnlineCheck onlineCheck = getOnlineCheck(clusterId, check.getIdentifier());
            if (onlineCheck == null) {
                // Calls the inherited single-argument overload, not this endpoint method.
                ModelMap document = calculateDiscount(check);
                logPretty("[calculate] call vpos.calculateDiscount() result:{}", document);
                if (document.get(DONT_CHANGE) == null) {
                    document.addAttribute(DONT_CHANGE, check.getDontChange());
                }

                onlineCheck = new OnlineCheck();
                onlineCheck.setDocumentid(check.getIdentifier());
                // The stored document is the JSON of the returned map, including the dontChange
                // value added just above.
                onlineCheck.setDocument(convertToJson(document));
                onlineCheck.setState(OnlineCheckStatus.NOT_PAID);
                onlineCheck.setShopcode(shopCode);
                onlineCheck.setLastState(true);
                onlineCheck.setChangeDate(new Date());
                onlineCheck.setUpdateTime(new Date());
                setOnlineCheck(clusterId, onlineCheck);
                return document;
            } else {
                throw new NotUniqueIdentifierException("Document with id: " + check.getIdentifier() + " already exist");
            }
        }
        // Without isTotal nothing is stored, so the same identifier can be calculated any number
        // of times.
        ModelMap document = calculateDiscount(check);
        logPretty("[calculate] call vpos.calculateDiscount() result:{}", document);
        return document;
    }

    @PostMapping("/calculateGroup")
    @ApiOperation(value = "Рассчитать дисконтные и бонусные воздействия")
    public List<ModelMap> calculateGroupDiscount(@RequestBody List<Check> checks,
                                                 @ApiParam(value = "Код интернет магазина") @RequestParam(value = "shopcode", defaultValue = "All") String shopCode,
                                                 @ApiParam(value = "Кластер магазина") @RequestParam(value = "clusterid", required = false, defaultValue = "") String clusterId,
                                                 @ApiParam(value = "Сохранять чек на КС для возможности оплаты на обычной кассе, чек может быть сохранен только раз") @RequestParam(value = "istotal", required = false, defaultValue = "false") Boolean isTotal)
            throws InterruptedException, ExecutionException {

        // A fresh fixed pool is created per request and shut down once every result has been
        // collected.
        final ExecutorService executorService = Executors.newFixedThreadPool(calcuateGroupTPSize);
        final Collection<Future<Pair<Exception, ModelMap>>> futures = new LinkedList<>();
        final List<ModelMap> results = new ArrayList<>();
        // RequestContextHolder binds attributes to the current thread, so they are captured here
        // and rebound on each worker by internalCalculate.
        final RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        RequestContextHolder.getRequestAttributes().getSessionMutex();

        // Each check becomes one task; any Exception it throws is logged and turned into a pair
        // with a null right side, so one bad check does not fail the whole batch.
        checks.forEach(check -> futures.add(executorService.submit(() -> {
            try {
                return Pair.of(null, internalCalculate(check, shopCode, clusterId, isTotal, attributes));
            } catch (Exception e) {
                log.warn("An error occurred during group discount calculation!", e);
                return Pair.of(e, null);
            }
        })));

        // Futures are read in submission order and get() blocks, so results keep the input order
        // with failed checks left out; e.g. three checks where the second has a duplicate id give
        // a list holding the first and third results.
        for (Future<Pair<Exception, ModelMap>> future : futures) {
            ModelMap result = future.get().getRight();
            if(result != null) {
                results.add(result);
            }
        }

        // Every future has completed by this point, so shutting the pool down here only releases
        // its threads.
        executorService.shutdownNow();

        return results;
    }

    // Runs on a worker thread, so the request attributes of the calling thread are bound first
    private ModelMap internalCalculate(Check check, String shopCode, String clusterId, Boolean isTotal, RequestAttributes attributes)
            throws ReturnErrorException {
        RequestContextHolder.setRequestAttributes(attributes);
        // This goes through the public four-argument endpoint method, so each check gets the same
        // assertions and, with isTotal, the same one-time storage as /calculate.
        return calculateDiscount(check, shopCode, clusterId, isTotal);
    }

    /**
     * Serializes only when trace logging is on, so the JSON cost is paid only then; a
     * serialization error is logged and swallowed so logging can never fail a request.
     */
    private static void logPretty(String label, Object document) {
        if (log.isTraceEnabled()) {
            try {
                String json = gson.toJson(document);
                log.trace(label, json);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    @PostMapping("/spend")
    @ApiOperation(value = "Рассчитать дисконтные и бонусные воздействия, зарезервировать сумму бонусов для оплаты, сохранить чек на КС")
    public ModelMap spend(@RequestBody Check check,
                          @ApiParam(value = "Код интернет магазина") @RequestParam(value = "shopcode", defaultValue = "All") String shopCode,
                          @ApiParam(value = "Кластер магазина") @RequestParam(value = "clusterid", required = false, defaultValue = "") String clusterId,
                          @ApiParam(value = "Сумма оплаты бонусами") @RequestParam(value = "spendSum", required = false, defaultValue = "") BigDecimal spendSum)
            throws ReturnErrorException {
        Assert.isTrue(!StringUtils.isEmpty(shopCode), SHOPCODE_CANT_BE_EMPTY_MSG);
        Assert.notNull(clusterId, CLUSTERID_CANT_BE_NULL_MSG);
        Assert.isTrue(!StringUtils.isEmpty(check.getIdentifier()), ID_CANT_BE_EMPTY_MSG);
        log.trace("Request spend() with params: documentId={}, shopCode={}, clusterId={}", check.getIdentifier(), shopCode, clusterId);
        // The lookup comes first, so an existing id is rejected before any discount is calculated
        // or bonus reserved.
        OnlineCheck onlineCheck = getOnlineCheck(clusterId, check.getIdentifier());
        if (onlineCheck == null) {
            logPretty("[spend] data from request:{}", check);
            ModelMap calculatedCheck = calculateDiscount(check);
            logPretty("[spend] call vpos.calculateDiscount() result:{}", calculatedCheck);
            // Builds the input expected by the inherited spend(ModelMap) overload: "check" holds
            // the calculated result and "bonusSum" holds the requested spend amount.
            ModelMap calculated = new ModelMap();
            calculated.addAttribute("check", calculatedCheck);
            calculated.addAttribute("bonusSum", spendSum);
            ModelMap document = spend(calculated);
            logPretty("[spend] call vpos.spendBonus() result:{}", document);
            // Same rule as in calculateDiscount: the request's dontChange value is added only when
            // the spend result does not already hold one.
            if (document.get(DONT_CHANGE) == null) {
                document.addAttribute(DONT_CHANGE, check.getDontChange());
            }
            onlineCheck = new OnlineCheck();
            onlineCheck.setDocumentid(check.getIdentifier());
            onlineCheck.setDocument(convertToJson(document));
            onlineCheck.setState(OnlineCheckStatus.NOT_PAID);
            onlineCheck.setShopcode(shopCode);
            onlineCheck.setLastState(true);
            setOnlineCheck(clusterId, onlineCheck);
            return document;
        } else {
            throw new NotUniqueIdentifierException("Document with id: " + check.getIdentifier() + " already exist");
        }
    }

    @PostMapping("/total")
    @ApiOperation(value = "Закрыть чек на ФР Атол Онлайн")
    public Map<String, String> total(@RequestBody Document doc,
                                     @ApiParam(value = "Код интернет магазина") @RequestParam(value = "shopcode", defaultValue = "All") String shopCode,
                                     @ApiParam(value = "Кластер магазина") @RequestParam(value = "clusterid", required = false, defaultValue = "") String clusterId)
            throws Exception {
        Assert.isTrue(!StringUtils.isEmpty(shopCode), SHOPCODE_CANT_BE_EMPTY_MSG);
        Assert.notNull(clusterId, CLUSTERID_CANT_BE_NULL_MSG);
        Assert.isTrue(!StringUtils.isEmpty(doc.getCheck().getIdentifier()), ID_CANT_BE_EMPTY_MSG);
        log.info("Request total() with params: documentId={}, shopCode={}, clusterId={}", doc.getCheck().getIdentifier(), shopCode, clusterId);
        logPretty("[total] Data from request: {}", doc);
        // An existing record must still be NOT_PAID; otherwise the error says whether payments are
        // already registered for it or names the state it is in.
        OnlineCheck onlineCheck = getOnlineCheck(clusterId, doc.getCheck().getIdentifier());
        if (onlineCheck != null) {
            logPretty("[total] Online check with id: {} already exist", onlineCheck.getDocumentid());
            if (onlineCheck.getState() != OnlineCheckStatus.NOT_PAID) {
                boolean existPayStatuses = isExistOnlineCheckPay(onlineCheck.getDocumentid(), clusterId);
                throw new Exception(existPayStatuses ? "Повторный запрос. Для онлайн-чека c id " + onlineCheck.getDocumentid() + " уже зарегистрированы оплаты." :
                        "Невозможно выполнить запрос. Онлайн-чек c id " + onlineCheck.getDocumentid() + " находится в статусе " + onlineCheck.getState());
            }
        } else {
            // With no record, stored pay statuses for this id still show it was paid before, so
            // the request is refused.
            List<OnlineCheckPayStatus> existPayStatuses = getOnlineCheckPayStatus(clusterId, doc.getCheck().getIdentifier());
            if (CollectionUtils.isNotEmpty(existPayStatuses)) {
                throw new IllegalArgumentException("Чек с идентификатором " + doc.getCheck().getIdentifier() + " уже был оплачен");
            }
        }

        // Calls the inherited single-argument total; a result holding an "error" key aborts the
        // request before any record or pay status is written.
        ModelMap total = total(doc);
        logPretty("[total] call vpos.total, result: {}", total);
        if (total.containsKey("error")) {
            throw new Exception("Ошибка при выполнении запроса: " + total.get("error").toString());
        }

        // A record made earlier by calculate or spend is moved from NOT_PAID to ONLINE_PAYING;
        // otherwise a new record is created directly in that state.
        if (onlineCheck != null) {
            onlineCheck.setState(OnlineCheckStatus.ONLINE_PAYING);
            onlineCheck.setOnlinePaymentStatus(OnlinePaymentStatus.NOT_CONFIRM);
            onlineCheck.setLastState(true);
            updateOnlineCheck(onlineCheck.getDocumentid(), clusterId, onlineCheck);
        } else {
            onlineCheck = new OnlineCheck();
            onlineCheck.setDocumentid(doc.getCheck().getIdentifier());
            onlineCheck.setCashcode(doc.getCheck().getCashCode());
            Check check = doc.getCheck();
            // Copies the request's payments into its check so the stored JSON includes them.
            check.setPayments(doc.getPayments());
            onlineCheck.setDocument(convertToJson(doc.getCheck()));
            onlineCheck.setOnlinePaymentStatus(OnlinePaymentStatus.NOT_CONFIRM);
            onlineCheck.setShopcode(shopCode);
            onlineCheck.setState(OnlineCheckStatus.ONLINE_PAYING);
            onlineCheck.setLastState(true);
            setOnlineCheck(clusterId, onlineCheck);
        }

        // Each identifier in the total result becomes one pay status row with the check's status,
        // NOT_CONFIRM; e.g. identifiers ["a","b"] create two NOT_CONFIRM rows for this document.
        List<String> payIdentifiers = (List<String>) total.get("identifiers");
        logPretty("[total] Response from vpos: {}", total);
        for (String id : payIdentifiers) {
            OnlineCheckPayStatus payStatus = new OnlineCheckPayStatus();
            payStatus.setPaymentstatusid(id);
            payStatus.setDocumentid(onlineCheck.getDocumentid());
            payStatus.setStatus(onlineCheck.getOnlinePaymentStatus());
            logPretty("[total] Save new payStatus: {}", payStatus);
            setPayStatus(clusterId, payStatus);
        }

        // Only the document id is returned; payment progress is read later through
        // getDocumentInfo.
        return ImmutableMap.<String,String>builder().put("id", onlineCheck.getDocumentid()).build();
    }

    @GetMapping("/getDocumentInfo/{id}")
    @ApiOperation(value = "Получить информацию по чеку, закрытому на ФР Атол Онлайн")
    public Map<String, Map<String, String>> getDocumentsInfo(@PathVariable("id") String documentId,
                                                             @ApiParam(value = "Код интернет магазина") @RequestParam(value = "shopcode", defaultValue = "All") String shopCode,
                                                             @ApiParam(value = "Кластер магазина") @RequestParam(value = "clusterid", required = false, defaultValue = "") String clusterId)
            throws Exception {
        Assert.isTrue(!StringUtils.isEmpty(shopCode), SHOPCODE_CANT_BE_EMPTY_MSG);
        Assert.notNull(clusterId, CLUSTERID_CANT_BE_NULL_MSG);
        Assert.notNull(documentId, "Identifier can't be empty");
        log.info("Request getDocumentInfo() with params: documentId={}, shopCode={}, clusterId={}", documentId, shopCode, clusterId);
        logPretty("[getDocumentsInfo] Data from request: {}", documentId);
        OnlineCheck onlineCheck = getOnlineCheck(clusterId, documentId);
        List<String> payStatusIds = new ArrayList<>();
        Map<String, String> resultPayStatuses = new HashMap<>();
        // Only an ONLINE_PAYING record is answered; while its payment status is NOT_CONFIRM the
        // stored pay ids are polled, and once it is settled the stored statuses are returned
        // without polling.
        if (onlineCheck != null) {
            List<OnlineCheckPayStatus> payStatuses = getOnlineCheckPayStatus(clusterId, documentId);
            if (onlineCheck.getState() == OnlineCheckStatus.ONLINE_PAYING) {
                if (onlineCheck.getOnlinePaymentStatus() == OnlinePaymentStatus.NOT_CONFIRM) {
                    if (CollectionUtils.isNotEmpty(payStatuses)) {
                        payStatuses.forEach(p -> payStatusIds.add(p.getPaymentstatusid()));
                        // The poll request is a single "identifiers" list, and the result map is
                        // read below by each pay id.
                        Map<String, List<String>> requestMap = ImmutableMap.<String, List<String>>builder().put("identifiers", payStatusIds).build();
                        ModelMap payingInfo = documentsInfo(requestMap);
                        boolean paymentSuccess = true;
                        boolean payStatusChanged = false;
                        for (String id : payStatusIds) {
                            // Picks the first stored pay status with this id, which is the row
                            // updated and reported.
                            OnlineCheckPayStatus status = payStatuses.stream().filter(p -> p.getPaymentstatusid().equals(id)).collect(Collectors.toList()).get(0);
                            Map<String, Map<String, String>>  response = (Map<String, Map<String, String>> ) payingInfo.get(id);
                            logPretty("[getDocumentInfo] Call vpos.getDocumentsInfo(). Response: {}", response);
                            // "done" marks the payment SUCCESS; "fail" together with an "error"
                            // key marks it FAIL; any other answer leaves the stored status
                            // unchanged and writes nothing.
                            if (response.get("payload").get("status").equals("done")) {
                                log.info("Оплата с id {} успешно зарегистрирована в ФР", id);
                                status.setStatus(OnlinePaymentStatus.SUCCESS);
                                updatePayStatus(clusterId, documentId, status);
                                payStatusChanged = true;
                            } else if (response.containsKey("error") && response.get("payload").get("status").equals("fail")) {
                                log.info("Оплата с id {} не зарегистрирована в ФР: {}", id, response.get("error"));
                                paymentSuccess = false;
                                status.setStatus(OnlinePaymentStatus.FAIL);
                                updatePayStatus(clusterId, documentId, status);
                                payStatusChanged = true;
                            }
                            resultPayStatuses.put(id, status.getStatus().name());
                        }
                        // The check-level status is set only if this poll changed a payment and
                        // either one failed or none is still NOT_CONFIRM; e.g. pay ids a and b
                        // with a done and b pending keep the check NOT_CONFIRM, while a single
                        // fail sets FAIL at once.
                        if (payStatusChanged && (!paymentSuccess || !resultPayStatuses.containsValue(OnlinePaymentStatus.NOT_CONFIRM.name()))) {
                            onlineCheck.setOnlinePaymentStatus(paymentSuccess ? OnlinePaymentStatus.SUCCESS : OnlinePaymentStatus.FAIL);
                            updateOnlineCheck(documentId, clusterId, onlineCheck);
                        }
                        // The reply has one entry: the check-level payment status name mapped to
                        // each pay id's status name.
                        return ImmutableMap.<String, Map<String, String>>builder().put(onlineCheck.getOnlinePaymentStatus().name(), resultPayStatuses).build();
                    } else {
                        throw new IllegalArgumentException("Для онлайн чека с id " + documentId + " не найдены оплаты");
                    }
                } else {
                    // After the check is settled the stored pay statuses are reported as they are,
                    // with no further polling.
                    payStatuses.forEach(p -> resultPayStatuses.put(p.getPaymentstatusid(), p.getStatus().name()));
                    return ImmutableMap.<String, Map<String, String>>builder().put(onlineCheck.getOnlinePaymentStatus().name(), resultPayStatuses).build();
                }
            } else {
                throw new IllegalArgumentException("Невозможно выполнить запрос. Онлайн-чек находится в статусе " + onlineCheck.getState());
            }
        } else {
            throw new IllegalArgumentException("Онлайн-чек с идентификатором " + documentId + " не найден");
        }
    }

    /**
     * The ".+" pattern keeps the whole path segment, so an id containing a dot is not cut off as a
     * file extension.
     */
    @PostMapping("/savepayedcheck/{olddocumentid:.+}")
    @ApiOperation(value = "Сохранить оплаченный чек")
    public Map<String, String> savePayedDocument(@PathVariable("olddocumentid") String oldDocumentId,
                                                 @RequestBody ModelMap newDocument,
                                                 @ApiParam(value = "Код интернет магазина") @RequestParam(value = "shopcode", defaultValue = "All") String shopCode,
                                                 @ApiParam(value = "Кластер магазина") @RequestParam(value = "clusterid", required = false, defaultValue = "") String clusterId)
            throws Exception {
        // Asserts run in this order so a repeated request on an already closed check gets the
        // "repeated request" message before the general state check.
        Assert.notNull(oldDocumentId, "Не задан идентификатор чека, по которому проходила оплата");
        Assert.notNull(newDocument.get("identifier"), "Не задан идентификатор нового документа");
        OnlineCheck oldCheck = getOnlineCheck(clusterId, oldDocumentId);
        Assert.notNull(oldCheck, "Чек с идентификатором " + oldDocumentId + " не найден");
        Assert.isTrue(oldCheck.getState() != OnlineCheckStatus.ONLINE_CLOSED, "Повторный запрос. Чек уже находится в статусе ONLINE_CLOSED");
        Assert.isTrue(oldCheck.getState() == OnlineCheckStatus.ONLINE_PAYING, "Невозможно выполнить запрос. Чек находится в статусе " + oldCheck.getState());
        Assert.isTrue(oldCheck.getOnlinePaymentStatus() == OnlinePaymentStatus.SUCCESS, "Невозможно выполнить запрос. Оплата чека находится в статусе: " + oldCheck.getOnlinePaymentStatus());

        // The new record starts as NEW with payment SUCCESS and points back to the paid check
        // through sourcedocumentid.
        OnlineCheck newCheck = new OnlineCheck();
        newCheck.setDocument(convertToJson(newDocument));
        newCheck.setDocumentid(String.valueOf(newDocument.get("identifier")));
        newCheck.setCashcode(String.valueOf(newDocument.get("cashcode")));
        newCheck.setShopcode(shopCode);
        newCheck.setState(OnlineCheckStatus.NEW);
        newCheck.setOnlinePaymentStatus(OnlinePaymentStatus.SUCCESS);
        newCheck.setSourcedocumentid(oldDocumentId);
        newCheck.setLastState(true);
        newCheck.setChangeDate(new Date());
        newCheck.setUpdateTime(new Date());
        // The new record is stored first, and the old check is closed afterwards so it can't be
        // used again.
        setOnlineCheck(clusterId, newCheck);
        oldCheck.setState(OnlineCheckStatus.ONLINE_CLOSED);
        updateOnlineCheck(oldDocumentId, clusterId, oldCheck);
        return ImmutableMap.<String,String>builder().put("id", newCheck.getDocumentid()).build();
    }

}
