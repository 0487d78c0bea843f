/*
 * Unchecked exception for a failed connection to CashServer. It carries a message and, optionally,
 * the underlying cause.
 */
package su.obvaza.cashserveronlineshop.exception;

/**
 * Ошибка связи с CashServer
 *
 */
public class CashServerConnectionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CashServerConnectionException(String message) {
        super(message);
    }

    public CashServerConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
