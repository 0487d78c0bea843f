/*
 * Lists the states an OnlineCheck can carry in its state field.
 */
package su.obvaza.cashserveronlineshop.client.cs.domain;

public enum OnlineCheckStatus {
    NEW,
    NOT_PAID,
    RESERVED,
    CANCELED,
    CLOSED,
    ONLINE_PAYING,
    ONLINE_CLOSED
}
