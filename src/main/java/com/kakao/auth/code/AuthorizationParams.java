/*
 * Serializable holder for the app key and redirect URI that each strategy's tryAuthorize reads; it
 * is a field of the serializable AuthCodeHandler. The public no-argument constructor leaves both
 * values null, while of fills them.
 */
package com.kakao.auth.code;

import java.io.Serializable;

public final class AuthorizationParams implements Serializable {

    private static final long serialVersionUID = 7078182213563726736L;

    private String appKey;
    private String redirectUri;

    public AuthorizationParams() {
    }

    public static AuthorizationParams of(String appKey, String redirectUri) {
        return new AuthorizationParams(appKey, redirectUri);
    }

    private AuthorizationParams(String appKey, String redirectUri) {
        this.appKey = appKey;
        this.redirectUri = redirectUri;
    }

    public final String getAppKey() {
        return appKey;
    }

    public final String getRedirectUri() {
        return redirectUri;
    }
}
