/*
 * ErrorMessages shows this ApiException subtype's message to the user as it is, whatever the
 * status, and the class is final.
 */
package com.kakao.album.api;

import com.kakao.album.model2.ErrorResponse;

import org.springframework.http.HttpStatus;

public final class ApiMessageException extends ApiException {

    public ApiMessageException(String msg, HttpStatus status) {
        super(msg, status);
    }

    public ApiMessageException(ErrorResponse errorResponse, HttpStatus status) {
        super(errorResponse, status);
    }

    private static final long serialVersionUID = 8850611493769537092L;
}
