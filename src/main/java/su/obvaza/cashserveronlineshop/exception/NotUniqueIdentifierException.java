/*
 * Unchecked exception for an identifier that is not unique. The handler below turns it into an
 * HTTP 400 reply.
 */
package su.obvaza.cashserveronlineshop.exception;

/**
 * Ошибка неуникального идентификатора
 *
 */
public class NotUniqueIdentifierException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotUniqueIdentifierException(String message) {
        super(message);
    }

    public NotUniqueIdentifierException(String message, Throwable cause) {
        super(message, cause);
    }
}
