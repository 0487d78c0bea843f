/*
 * Unchecked exception for failed interaction with the virtual cash register. The handler below
 * maps it to HTTP 500 and names this class in the reply.
 */
package su.obvaza.cashserveronlineshop.exception;

/**
 * Ошибка взаимодействия с виртуальной кассой
 *
 */
public class VirtualCashConnectionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public VirtualCashConnectionException(String message) {
        super(message);
    }

    public VirtualCashConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
