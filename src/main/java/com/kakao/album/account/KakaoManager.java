/*
 * Keeps one shared KakaoAuthClient and the Kakao tokens stored in the local user in step with each
 * other, and wraps the REST calls for logout, fetching the current user and refreshing an access
 * token. openSession either builds a client and registers a listener that writes delivered tokens
 * into the local user, or reuses the existing client, refreshing the access token first when under
 * ten seconds remain. fetchUser runs the same refresh on the calling thread before asking for the
 * user. The session path runs it on the application's executor and then pushes the new tokens into
 * the client. All state lives in the static session field and the local user record.
 */
package com.kakao.album.account;

import android.content.Context;
import android.text.TextUtils;

import com.kakao.album.AppConfig;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.auth.AuthorizationException;
import com.kakao.album.auth.TokenResponse;
import com.kakao.album.prefs.DataLocalUser;
import com.kakao.api.KakaoAuthClient;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.codehaus.jackson.annotate.JsonProperty;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public final class KakaoManager {

    protected static final Logger log = Logger.getLogger("KakaoManager");

    /**
     * The {access_token} placeholder is filled by RestTemplate from the trailing argument of
     * getForObject, which URI-encodes it.
     */
    private static final String LOGOUT_URL = AppConfig.kakaoApiUrl + "/accounts/logout.json?sdkver=1.1.0&access_token={access_token}";

    private static final String LINK_URL = AppConfig.kakaoApiUrl + "/chats/link.json";

    private static final String USER_ME_URL = AppConfig.kakaoApiUrl + "/users/me.json?sdkver=1.1.0&access_token={access_token}";

    /**
     * Static, so every caller shares one client; refreshSessionToken is reached only after
     * openSession has checked that this is non-null.
     */
    private static KakaoAuthClient kakaoSession;

    public static KakaoAuthClient openSession(Context context) {

        final DataLocalUser localUser = GlobalApplication.getInstance().getLocalUser();
        // The existing session is reused only when all four conditions hold: a stored access
        // token, a stored refresh token, a session from an earlier call, and hasTokens(). Any
        // other case builds a new client.
        if (!TextUtils.isEmpty(localUser.getKakaoAccessToken()) && !TextUtils.isEmpty(localUser.getKakaoRefreshToken())
                && (kakaoSession != null) && localUser.hasTokens()) {
            // Refreshes the stored access token if needed and hands back the same client instead
            // of creating one.
            return refreshSessionToken();
        }
        // Rebuilding replaces the shared client; log level and result listener are then set
        // through static calls on the client class.
        kakaoSession = new KakaoAuthClient(context, AppConfig.kakaoAppKey, AppConfig.kakaoAppSecret, AppConfig.kakaoScheme);

        KakaoAuthClient.setLogLevel(AppConfig.kakaoLogLevel);
        KakaoAuthClient.setResultListener(new KakaoAuthClient.ResultListener() {
            @Override
            public void onResult(String token, String refreshToken) {
                // An empty token or refresh token clears both stored keys, so the next openSession
                // fails its reuse check and builds a fresh client.
                if (TextUtils.isEmpty(token) || TextUtils.isEmpty(refreshToken)) { // kakao login fail && renew
                    localUser.removeKey("kakaoAccessToken");
                    localUser.removeKey("kakaoRefreshToken");
                    Log2.error(log, "kakao access token is null");
                } else {
                    Log2.info(log, "set kakao access token to localuser");
                    localUser.setKakaoAccessToken(token);
                    localUser.setKakaoRefreshToken(refreshToken);
                    // Only the refresh token's expiry is set here, as now plus the configured
                    // lifetime in milliseconds; a lifetime L stored at time T gives T + L.
                    localUser.setKakaoRefreshTokenExpiration(System.currentTimeMillis() + AppConfig.apiEnvironment.kakaoRefreshTokenLifetime);
                }
            }
        });

        final String accessToken = localUser.getKakaoAccessToken();
        final String refreshToken = localUser.getKakaoRefreshToken();
        // Seeds the new client with whatever tokens are stored, which may be empty on first use.
        KakaoAuthClient.putValue(accessToken, refreshToken);
        return kakaoSession;
    }

    /**
     * Returns true only when the service answers with status code 0; any other code is logged with
     * its message and yields false, while transport errors from RestTemplate propagate to the
     * caller.
     */
    public static boolean logout() {
        final DataLocalUser localUser = GlobalApplication.getInstance().getLocalUser();
        final RestTemplate restTemplate = GlobalApplication.getInstance().getRestTemplate();

        Log2.debug(log, "request url : " + LOGOUT_URL);
        final Status status = restTemplate.getForObject(LOGOUT_URL, Status.class, localUser.getKakaoAccessToken());

        if (status.code == 0) {
            return true;
        } else {
            Log2.error(log, "fail to kakao logout : result code is " + status.code + " , message is " + status.message);
            return false;
        }
    }

    /**
     * Makes sure the access token has at least ten seconds left, refreshing it on the calling
     * thread otherwise, then asks the users/me endpoint for the current user with the stored
     * token.
     */
    public static KakaoUser fetchUser() {
        final DataLocalUser localUser = GlobalApplication.getInstance().getLocalUser();

        // Milliseconds left before expiry, negative once expired; the log divides to whole
        // minutes, so 90,000 ms prints 1.
        long acessTokenRemainTime = localUser.getKakaoAccessTokenExpiration() - System.currentTimeMillis();
        Log2.debug(log, "remain time(min) " + acessTokenRemainTime / 1000 / 60);

        // Example: an expiry 9,000 ms away gives 9000 < 10000 and triggers the refresh; 10,000 ms
        // or more skips it.
        if (acessTokenRemainTime < 10000) { // 10 sec 이하면 refresh
            if (localUser.getKakaoRefreshToken() == null) {
                throw new AuthorizationException("refresh token is null");
            }

            Log2.debug(log, "kakao token expired, start refresh token");
            RestTemplate restTemplate = GlobalApplication.getInstance().getRestTemplate();

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            // The form content type is declared but the entity has no body; every parameter
            // travels in the query string.
            HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(headers);

            final String url = AppConfig.kakaoAuthUrl + "/oauth/token?grant_type=refresh_token&client_id=" + //
                    AppConfig.kakaoAppKey + "&client_secret={secret}&refresh_token={refreshToken}";
            Log2.debug(log, "refresh url=" + url);

            // The two URI variables are filled in order: app secret into {secret}, then the stored
            // refresh token into {refreshToken}.
            ResponseEntity<TokenResponse> response = restTemplate.exchange(url, HttpMethod.POST, request, TokenResponse.class, AppConfig.kakaoAppSecret,
                    localUser.getKakaoRefreshToken());
            TokenResponse token = response.getBody();
            localUser.setKakaoAccessToken(token.accessToken);
            localUser.setKakaoAccessTokenExpiration(token.expiration);

            // The server may omit a new refresh token; the old one and its expiry are then kept.
            if (!TextUtils.isEmpty(token.refreshToken)) {
                Log2.debug(log, "refresh token exisits");
                localUser.setKakaoRefreshToken(token.refreshToken);
                localUser.setKakaoRefreshTokenExpiration(System.currentTimeMillis() + AppConfig.apiEnvironment.kakaoRefreshTokenLifetime);
            }

            Log2.debug(log, "success refreshing access token : \n" + token);
        }

        // Re-reads the local user so the request uses the token just stored when a refresh
        // happened.
        final DataLocalUser localUser2 = GlobalApplication.getInstance().getLocalUser();

        final KakaoUser kakaoUser = GlobalApplication.getInstance().getRestTemplate().getForObject(USER_ME_URL, KakaoUser.class,
                localUser2.getKakaoAccessToken());
        // A nonzero status is only logged and the user is still returned, so callers must check
        // status; since KakaoUser.status defaults to -1, a response without a status key also
        // lands here.
        if (kakaoUser.status != 0) {
            Log2.error(log, "failed to get kakao user from api err code : " + kakaoUser.status);
        }
        return kakaoUser;
    }

    /**
     * Same ten-second check and refresh request as fetchUser, but the request runs as a task on
     * the application's executor while this thread waits on the Future; afterwards the new tokens
     * are pushed into the shared client.
     */
    private static KakaoAuthClient refreshSessionToken() {
        final DataLocalUser localUser = GlobalApplication.getInstance().getLocalUser();

        long acessTokenRemainTime = localUser.getKakaoAccessTokenExpiration() - System.currentTimeMillis();
        Log2.debug(log, "remain time(min) " + acessTokenRemainTime / 1000 / 60);

        if (acessTokenRemainTime < 10000) { // 10 sec 이하면 refresh
            Log2.debug(log, "kakao token expired, start refresh token");
            if (localUser.getKakaoRefreshToken() == null) {
                throw new AuthorizationException("kakao refresh token is null");
            }

            // The task only fetches and returns the token response; all writes to the local user
            // happen after get() on the calling thread.
            final Callable<TokenResponse> accessTokenRefreshTask = new Callable<TokenResponse>() {

                @Override
                public TokenResponse call() throws Exception {
                    RestTemplate restTemplate = GlobalApplication.getInstance().getRestTemplate();

                    HttpHeaders headers = new HttpHeaders();
                    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
                    HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(headers);

                    final String url = AppConfig.kakaoAuthUrl + "/oauth/token?grant_type=refresh_token&client_id=" + //
                            AppConfig.kakaoAppKey + "&client_secret={secret}&refresh_token={refreshToken}";
                    Log2.debug(log, "refresh url=" + url);

                    ResponseEntity<TokenResponse> response = restTemplate.exchange(url, HttpMethod.POST, request, TokenResponse.class, AppConfig.kakaoAppSecret,
                            localUser.getKakaoRefreshToken());
                    TokenResponse token = response.getBody();

                    Log2.debug(log, "success refreshing access token : \n" + token);
                    return token;
                }

            };

            final Future<TokenResponse> future = GlobalApplication.getInstance().getExecutorService().submit(accessTokenRefreshTask);
            try {
                // Blocks until the task ends; an exception thrown inside call() surfaces here
                // wrapped in ExecutionException.
                final TokenResponse token = future.get();
                localUser.setKakaoAccessToken(token.accessToken);
                localUser.setKakaoAccessTokenExpiration(token.expiration);
                if (!TextUtils.isEmpty(token.refreshToken)) {
                    localUser.setKakaoRefreshToken(token.refreshToken);
                    localUser.setKakaoRefreshTokenExpiration(System.currentTimeMillis() + AppConfig.apiEnvironment.kakaoRefreshTokenLifetime);
                }
                // Passes the stored refresh token rather than token.refreshToken, so the client
                // keeps the old one when the response carried none.
                KakaoAuthClient.putValue(token.accessToken, localUser.getKakaoRefreshToken()); // put new tokens
                Log2.debug(log, "--- end refresh kakao token");
            } catch (InterruptedException ie) {
                // On interruption or task failure the error is logged, stored tokens stay as they
                // were, and the existing session is still returned.
                Log2.warn(log, ie);
            } catch (ExecutionException ee) {
                Log2.warn(log, ee);
            }

        }
        return kakaoSession;
    }

    /**
     * Asks the package manager for the named package; the lookup throws when it is absent, and any
     * exception here is reported as false.
     */
    public static boolean isKakaoTalkInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.kakao.talk", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Jackson target for the logout response; a code of 0 is what logout treats as success.
     */
    public static class Status {

        @JsonProperty("status")
        public int code;

        @JsonProperty("message")
        public String message;

        @Override
        public String toString() {
            return "Status{" //
                    + "code=" + code //
                    + ", message='" + message + '\'' //
                    + '}';
        }

    }

}
