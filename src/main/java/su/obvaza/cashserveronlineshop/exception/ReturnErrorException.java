/*
 * Checked exception that carries everything needed for an error reply: a message, a numeric code,
 * an error class name and an HTTP status. It can be built from an existing ErrorInfo or field by
 * field. The handler takes its status and class name when it forms the response.
 */
package su.obvaza.cashserveronlineshop.exception;

import org.springframework.http.HttpStatus;

import su.obvaza.cashserveronlineshop.domain.ErrorInfo;

/**
 * Ошибка с заданными кодом, именем класса ошибки и HTTP-статусом для ответа клиенту
 *
 */
public class ReturnErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    private final HttpStatus httpStatus;

    private final int errorCode;

    private final String errorClassName;

    /**
     * The ErrorInfo message becomes the exception message, which the handler later copies back
     * into the reply body.
     */
    public ReturnErrorException(ErrorInfo errorInfo, HttpStatus httpStatus) {
        super(errorInfo.getMessage());
        this.errorCode = errorInfo.getErrorCode();
        this.errorClassName = errorInfo.getErrorClassName();
        this.httpStatus = httpStatus;
    }

    public ReturnErrorException(int code, String message, String errorClassName,
                                HttpStatus httpStatus) {
        super(message);
        this.errorCode = code;
        this.errorClassName = errorClassName;
        this.httpStatus = httpStatus;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorClassName() {
        return errorClassName;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
