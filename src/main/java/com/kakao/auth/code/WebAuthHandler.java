/*
 * Builds the oauth/authorize URL with the app key and redirect URI, and shows WebAuthDialog on the
 * handler's activity. The dialog's single callback is turned into an AuthResult for the
 * AuthCodeHandler. Success carries the redirect URL, and cancels and other errors carry the
 * exception message. tryAuthorize always returns true, so this strategy never reports itself as
 * unavailable.
 */
package com.kakao.auth.code;

import android.net.Uri;

import com.kakao.auth.AuthResult;
import com.kakao.exception.AuthException;
import com.kakao.http.ApiRequests;
import com.kakao.util.Constants;

/**
 * 카카오계정 로그인 웹페이지({@link WebAuthDialog})로 Authorization Code를 받는다.
 */
public final class WebAuthHandler extends AuthCodeStrategy {

    private static final long serialVersionUID = -2474599584936281409L;

    public WebAuthHandler(AuthCodeHandler authCodeHandler) {
        super(authCodeHandler);
    }

    @Override
    public final boolean needsInternetPermission() {
        return true;
    }

    @Override
    public final boolean tryAuthorize(AuthorizationParams params) {
        // appendQueryParameter encodes each value; response_type=code asks for an authorization
        // code.
        String url = Uri.parse(ApiRequests.createBaseUrl(Constants.REDIRECT_URI, "oauth/authorize")).buildUpon()
                .appendQueryParameter("client_id", params.getAppKey())
                .appendQueryParameter("redirect_uri", params.getRedirectUri())
                .appendQueryParameter("response_type", "code")
                .build().toString();

        // The result comes later through the listener, so this method returns before authorization
        // ends.
        new WebAuthDialog(authCodeHandler.getActivity(), url, new WebAuthListener() {
            @Override
            public void onResult(String redirectUrl, AuthException error) {
                if (error == null) {
                    authCodeHandler.notifyResult(AuthResult.successWithUrl(redirectUrl));
                } else if (error.getErrorType() == AuthException.ErrorType.CANCELED_OPERATION) {
                    authCodeHandler.notifyResult(AuthResult.cancel(error.getMessage()));
                } else {
                    authCodeHandler.notifyResult(AuthResult.error(error.getMessage()));
                }
            }
        }).show();
        return true;
    }
}
