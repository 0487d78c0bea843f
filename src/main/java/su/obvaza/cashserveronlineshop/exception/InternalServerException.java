/*
 * Unchecked exception for internal server errors that keeps a message and its cause, so callers
 * need not declare it.
 */
package su.obvaza.cashserveronlineshop.exception;

/**
 * Внутренняя ошибка сервера
 *
 */
public class InternalServerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InternalServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
