// Stand-in for the Kakao auth SDK's com.kakao.exception.AuthException, which no registry serves:
// why getting an authorization code failed.
package com.kakao.exception;

public class AuthException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum ErrorType {
        CANCELED_OPERATION,
        UNSPECIFIED_ERROR
    }

    private final ErrorType errorType;

    public AuthException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public AuthException(Throwable cause) {
        super(cause);
        this.errorType = ErrorType.UNSPECIFIED_ERROR;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
