/*
 * ErrorMessages reports this ApiException subtype by its status: 404, 403 or 400 show its own
 * message, and any other status, including the null one from the msg-and-errorResponse
 * constructor, shows generic failed-request text.
 */
package com.kakao.album.api;

import com.kakao.album.model2.ErrorResponse;

import org.springframework.http.HttpStatus;

public class ApiHttpException extends ApiException {

    public ApiHttpException(ErrorResponse errorResponse, HttpStatus status) {
        super(errorResponse, status);
    }

    public ApiHttpException(String msg, HttpStatus status) {
        super(msg, status);
    }

    public ApiHttpException(String msg, ErrorResponse errorResponse) {
        super(msg, errorResponse);
    }

    private static final long serialVersionUID = -410700275933375084L;
}
