/*
 * Serializable request parameters for the token endpoint: the client id, the redirect URI and the
 * app's key hash, plus either an authorization code or a refresh token. Each of the two factories
 * sets one of these two values, and TokenAuthHandler picks the grant type from hasAuthCode.
 */
package com.kakao.auth.token;

import android.content.Context;

import com.kakao.util.KakaoUtils;

import java.io.Serializable;

public final class AuthParams implements Serializable {

    private static final long serialVersionUID = -7167683110703808736L;

    private final String clientId;
    private final String redirectUri;
    private final String keyHash;

    private String authCode;
    private String refreshToken;

    private AuthParams(Context context, String clientId, String redirectUri) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        // The key hash is computed once from the context at construction and then kept as a plain
        // string, so no Context is held.
        this.keyHash = KakaoUtils.getKeyHash(context);
    }

    /**
     * Leaves refreshToken null, so a request built from these params carries only the code.
     */
    public static AuthParams withAuthCode(Context context, String clientId, String redirectUri, String authCode) {
        AuthParams params = new AuthParams(context, clientId, redirectUri);
        params.authCode = authCode;
        return params;
    }

    /**
     * Leaves authCode null, which makes hasAuthCode false and selects the refresh_token grant.
     */
    public static AuthParams withRefreshToken(Context context, String clientId, String redirectUri, String refreshToken) {
        AuthParams params = new AuthParams(context, clientId, redirectUri);
        params.refreshToken = refreshToken;
        return params;
    }

    public final boolean hasAuthCode() {
        // Only null counts as absent, so an empty code still selects the authorization_code grant.
        return authCode != null;
    }

    public final String getClientId() {
        return clientId;
    }

    public final String getRedirectUri() {
        return redirectUri;
    }

    public final String getKeyHash() {
        return keyHash;
    }

    public final String getAuthCode() {
        return authCode;
    }

    public final String getRefreshToken() {
        return refreshToken;
    }
}
