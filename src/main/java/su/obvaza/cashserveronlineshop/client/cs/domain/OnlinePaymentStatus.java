/*
 * Lists payment outcomes, used by both OnlineCheck and OnlineCheckPayStatus records.
 */
package su.obvaza.cashserveronlineshop.client.cs.domain;

public enum OnlinePaymentStatus {

    WITHOUT_PAYMENT,
    SUCCESS,
    FAIL,
    NOT_CONFIRM
}
