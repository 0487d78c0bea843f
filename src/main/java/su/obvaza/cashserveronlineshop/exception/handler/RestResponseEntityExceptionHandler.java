/*
 * Turns exceptions thrown while serving a request into ErrorInfo reply bodies with a matching HTTP
 * status. Each @ExceptionHandler method picks a status and passes the exception to one shared
 * builder, which fills in the code, message, request URI and error class name. Argument and
 * uniqueness errors become 400, and internal and virtual-cash errors become 500.
 * ReturnErrorException supplies its own status and class name. Standard Spring MVC exceptions are
 * left to the inherited ResponseEntityExceptionHandler methods.
 */
package su.obvaza.cashserveronlineshop.exception.handler;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

import su.obvaza.cashserveronlineshop.domain.ErrorInfo;
import su.obvaza.cashserveronlineshop.exception.InternalServerException;
import su.obvaza.cashserveronlineshop.exception.NotUniqueIdentifierException;
import su.obvaza.cashserveronlineshop.exception.ReturnErrorException;
import su.obvaza.cashserveronlineshop.exception.VirtualCashConnectionException;

/**
 * Обработчик ошибок
 *
 */
@ControllerAdvice
public class RestResponseEntityExceptionHandler extends ResponseEntityExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(RestResponseEntityExceptionHandler.class);

    /**
     * Logs the class name once after construction, so the log shows that the advice bean was
     * created.
     */
    @PostConstruct
    public void init() {
        log.info("Init {}", getClass().getName());
    }

    /**
     * Passes no class name, so the reply names the exception's own simple class.
     */
    private static ResponseEntity<ErrorInfo> getResponseEntity(Throwable ex, WebRequest request,
                                                               HttpStatus httpStatus) {
        return getResponseEntity(ex, request, httpStatus, null);
    }

    private static ResponseEntity<ErrorInfo> getResponseEntity(Throwable ex, WebRequest request,
                                                               HttpStatus httpStatus,
                                                               String errorClassName) {
        ErrorInfo error = new ErrorInfo();
        // The body's errorCode is the HTTP status value, e.g. 400 for BAD_REQUEST. For
        // ReturnErrorException, its own errorCode field is not copied here.
        error.setErrorCode(httpStatus.value());
        error.setMessage(ex.getMessage());
        // The cast requires a servlet-based request; any other WebRequest type would throw
        // ClassCastException at this point.
        error.setUrl(((ServletWebRequest) request).getRequest().getRequestURI());
        // A null or empty name falls back to the simple class name, e.g.
        // "NotUniqueIdentifierException".
        error.setErrorClassName(StringUtils.isEmpty(errorClassName) ?
                ex.getClass().getSimpleName() :
                errorClassName);
        return new ResponseEntity<>(error, httpStatus);
    }

    @ExceptionHandler(value = { IllegalArgumentException.class, NotUniqueIdentifierException.class })
    public ResponseEntity<ErrorInfo> badRequestException(Exception ex, WebRequest request) {
        return getResponseEntity(ex, request, HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(value = { InternalServerException.class, VirtualCashConnectionException.class })
    public ResponseEntity<ErrorInfo> internalServerErrorExceptionHandler(Exception ex,
                                                                         WebRequest request) {
        return getResponseEntity(ex, request, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ExceptionHandler(ReturnErrorException.class)
    public ResponseEntity<ErrorInfo> returnErrorExceptionHandler(ReturnErrorException ex,
                                                                 WebRequest request) {
        // Both the status and the class name come from the exception itself, so callers choose how
        // the error is reported.
        return getResponseEntity(ex, request, ex.getHttpStatus(), ex.getErrorClassName());
    }
}
