/*
 * Exchanges an authorization code or a refresh token for an AccessToken by posting to the
 * oauth/token endpoint. requestToken builds the form request from AuthParams, wraps it in a
 * TokenRequest whose callback parses the response map, and hands it to ApiExecutor. Success
 * reaches the callback as a token-kind SUCCESS result, and failures arrive through onError as
 * token-kind ERROR results.
 */
package com.kakao.auth.token;

import com.ning.http.client.Request;
import com.ning.http.client.Response;
import com.ning.http.client.AsyncHttpClient;
import com.kakao.KakaoException;
import com.kakao.auth.AuthHandler;
import com.kakao.auth.AuthResult;
import com.kakao.http.ApiCallback;
import com.kakao.http.ApiExecutor;
import com.kakao.http.ApiRequest;
import com.kakao.http.ApiRequests;
import com.kakao.util.Constants;
import com.kakao.util.Logger;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

public final class TokenAuthHandler extends AuthHandler {

    private static final long serialVersionUID = -93314536204104325L;

    private final AuthParams authParams;

    public TokenAuthHandler(AuthParams authParams) {
        this.authParams = authParams;
    }

    public final void requestToken() {
        // When the INTERNET permission is missing, checkInternetPermission has already reported
        // the error through onError, so nothing is sent.
        if (checkInternetPermission() == false) {
            return;
        }

        AsyncHttpClient.BoundRequestBuilder builder = ApiRequests.HTTP_CLIENT.preparePost(ApiRequests.createBaseUrl(Constants.REDIRECT_URI, "oauth/token"));
        // Only the first entry of the shared header map is copied onto this request; an empty map
        // would make next() throw.
        Map.Entry<String, String> header = ApiRequests.headers.entrySet().iterator().next();
        builder.addHeader(header.getKey(), header.getValue());

        // With an auth code the request uses the authorization_code grant and repeats the redirect
        // URI; otherwise it uses the refresh_token grant.
        if (authParams.hasAuthCode()) {
            builder.addParameter("grant_type", "authorization_code");
            builder.addParameter("code", authParams.getAuthCode());
            builder.addParameter("redirect_uri", authParams.getRedirectUri());
        } else {
            builder.addParameter("grant_type", "refresh_token");
            builder.addParameter("refresh_token", authParams.getRefreshToken());
        }

        // The client id and key hash are sent with both grant types.
        builder.addParameter("client_id", authParams.getClientId());
        builder.addParameter("android_key_hash", authParams.getKeyHash());

        Request request = builder.build();

        ApiRequest<Map> tokenRequest = new TokenRequest(request, new ApiCallback<Map>() {
            @Override
            protected final void onFinished() {
            }

            @Override
            protected final void onFailure(KakaoException e) {
                onError(e.toString());
            }

            @Override
            protected final void onSuccess(Map taintedResult) {
                // fromMap returns null when the response has no access_token, and that case is
                // reported as an error instead of a success.
                AccessToken token = AccessToken.fromMap(taintedResult);
                if (token == null) {
                    onError("AccessToken is null.");
                } else {
                    notifyResult(AuthResult.successWithToken(token));
                }
            }
        });
        ApiExecutor.execute(new ApiRequests(request, tokenRequest));
    }

    public final AuthParams getAuthParams() {
        return authParams;
    }

    /**
     * Unlike AuthCodeHandler, this clears no per-attempt state; the result goes straight to the
     * callback when one is set.
     */
    protected final void notifyResult(AuthResult result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    protected final void onError(String message) {
        Logger.getInstance().log("GetterAccessToken: " + message);
        if (callback != null) {
            AuthResult result = AuthResult.failure(message);
            callback.onResult(result);
        }
    }

    private final class TokenRequest extends ApiRequest<Map> {

        public TokenRequest(Request request, ApiCallback<Map> callback) {
            super(request, callback, Map.class);
        }

        @Override
        protected final Void handleResponse(Response res, URI uri, int executionCount) throws IOException {
            // A non-successful response goes to the inherited handleError with its raw body, and
            // the method returns null either way.
            if (isSuccessful(res) == false) {
                handleError(res, res.getResponseBody());
            }
            return null;
        }
    }
}
