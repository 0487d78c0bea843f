/*
 * Error body holding a numeric code, message, request URL and error class name, with accessors
 * generated by Lombok.
 */
package su.obvaza.cashserveronlineshop.domain;

import lombok.Data;

@Data
public class ErrorInfo {
    private int errorCode;
    private String message;
    private String url;
    private String errorClassName;
}
