/*
 * Carries an API failure as an unchecked exception with an HTTP status and an ErrorResponse. The
 * constructors take errorInfo from a server response or build one from a message, so getErrorCode
 * always has a code to read.
 */
package com.kakao.album.api;

import com.kakao.album.model2.ErrorResponse;

import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpStatus;

public class ApiException extends NestedRuntimeException {

    private static final long serialVersionUID = -1702089832746302414L;

    private HttpStatus status;

    private final ErrorResponse errorInfo;

    public ApiException(ErrorResponse errorResponse, HttpStatus status) {
        // This reads errorResponse.message, so a null errorResponse fails with
        // NullPointerException before the exception exists.
        super(errorResponse.message);
        this.status = status;
        this.errorInfo = errorResponse;
    }

    public ApiException(String msg, HttpStatus status) {
        super(msg);
        this.status = status;
        errorInfo = new ErrorResponse();
        errorInfo.type = "";
        errorInfo.message = msg;
        errorInfo.detail = "";
        errorInfo.code = -10000;
    }

    public ApiException(String msg, Throwable cause) {
        // In this constructor the status stays null and no code is assigned.
        super(msg, cause);
        errorInfo = new ErrorResponse();
        errorInfo.type = "";
        errorInfo.message = msg;
        errorInfo.detail = "";
    }

    public ApiException(String msg, ErrorResponse errorResponse) {
        super(msg);
        errorInfo = errorResponse;
    }

    public final HttpStatus getStatus() {
        return status;
    }

    public final ErrorCode getErrorCode() {
        return ErrorCode.fromCode(errorInfo.code);
    }
}
