/*
 * Signals an authorization failure from the API layer, handing either an HTTP status or an error
 * response to the parent exception.
 */
package com.kakao.album.auth;

import com.kakao.album.api.ApiHttpException;
import com.kakao.album.model2.ErrorResponse;

import org.springframework.http.HttpStatus;

public final class AuthorizationException extends ApiHttpException {
	private static final long serialVersionUID = 6575134201072065068L;

	private boolean reauthRequired;

	/**
	 * Passes a null status and sets reauthRequired to true; the other two constructors leave that
	 * flag false.
	 */
	public AuthorizationException(String message) {
		super(message, (HttpStatus)null);
		this.reauthRequired = true;
	}

	public AuthorizationException(String message, HttpStatus httpStatus) {
		super(message, httpStatus);
	}

    public AuthorizationException(String message, ErrorResponse errorResponse) {
        super(message, errorResponse);
    }

}
