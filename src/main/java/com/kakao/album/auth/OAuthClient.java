/*
 * Talks to the auth server. It exchanges an authorization code or a refresh token for a
 * TokenResponse by POSTing to AppConfig.authTokenUrl with the client credentials appended as query
 * parameters. It then writes the returned token into the app's local user store. Both token calls
 * send headers from createHeaders, which reads the device uuid and push token from that same
 * store. isRegistered and registerUser go through the parent service's request helpers instead of
 * restTemplate2. The constructor calls createHeaders once and discards the result, so the local
 * user store must already be reachable when the client is built.
 */
package com.kakao.album.auth;

import android.os.Build;
import android.text.TextUtils;

import com.kakao.album.AppConfig;
import com.kakao.album.api.AbstractRestfulApiService;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.model2.User;
import com.kakao.album.prefs.DataLocalUser;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public class OAuthClient extends AbstractRestfulApiService {

    /**
     * Same RestTemplate handed to the parent, kept so the token calls can use exchange and read
     * the response body directly.
     */
    private RestTemplate restTemplate2;
    private String clientId;
    private String clientSecret;

    public OAuthClient(RestTemplate restTemplate, String apiServerUrl, String clientId, String clientSecret) {
        super(restTemplate, apiServerUrl);
        this.restTemplate2 = restTemplate;
        this.clientId = clientId;
        this.clientSecret = clientSecret;

        createHeaders();
    }

    /**
     * 인증 코드를 사용하여, access token을 발급 받는다.
     *
     * @param code 인증 코드
     * @return retrieved access token
     */
    public final TokenResponse requestAccessToken(String code) {
        assert code != null;
        Log2.debug(logger, "start get access token");

        final HttpEntity<?> httpEntity = new HttpEntity<>(createHeaders());

        // Code and credentials are concatenated into the query string as given; the debug line
        // below logs only the base URL, not this full string.
        String requestTokenUrl = AppConfig.authTokenUrl
                + "?grant_type=authorization_code"
                + "&code=" + code
                + "&client_id=" + clientId
                + "&client_secret=" + clientSecret;

        Log2.debug(logger, "access token url:" + AppConfig.authTokenUrl);

        final TokenResponse tokenResponse = restTemplate2.exchange(requestTokenUrl, HttpMethod.POST, httpEntity,
                TokenResponse.class).getBody();

        // Persisting here means the local user holds the new token before the caller sees it;
        // saveToken dereferences the body, so an empty response body fails at this point.
        saveToken(tokenResponse);

        Log2.debug(logger, "success access token");

        return tokenResponse;
    }

    /**
     * Access token, expiration and device-valid flag are always overwritten, but the refresh token
     * only when the response carries a non-empty one, so a response without refresh_token keeps
     * the previously stored refresh token.
     */
    private static void saveToken(TokenResponse tokenResponse) {
        DataLocalUser dataLocalUser = GlobalApplication.getInstance().getLocalUser();
        dataLocalUser.setAccessToken(tokenResponse.accessToken);
        if (!TextUtils.isEmpty(tokenResponse.refreshToken)) {
            dataLocalUser.setRefreshToken(tokenResponse.refreshToken);
        }
        // Already an absolute time in epoch milliseconds, converted by TokenResponse when the JSON
        // was read.
        dataLocalUser.setExpiration(tokenResponse.expiration);
        dataLocalUser.setUserValidDevice(tokenResponse.userDeviceValid);
    }

    /**
     * make new access token with refresh token.
     *
     * @param oldToken old access token
     * @return new access token
     */
    public final TokenResponse refreshAccessToken(TokenResponse oldToken) {

        Log2.debug(logger, "start refresh access token");

        final HttpEntity<?> httpEntity = new HttpEntity<>(createHeaders());

        // Unlike the code exchange, this request sends no client_secret, and it needs a non-null
        // oldToken.
        String refreshTokenUrl = AppConfig.authTokenUrl
                + "?grant_type=refresh_token"
                + "&client_id=" + clientId
                + "&refresh_token=" + oldToken.refreshToken;

        Log2.debug(logger, "refresh token url:" + AppConfig.authTokenUrl);

        final TokenResponse response = restTemplate2.exchange(refreshTokenUrl, HttpMethod.POST, httpEntity, TokenResponse.class).getBody();

        saveToken(response);

        Log2.debug(logger, "success refreshing access token");

        return response;
    }

    @Override
    public final HttpHeaders createHeaders() {
        DataLocalUser dataLocalUser = GlobalApplication.getInstance().getLocalUser();
        HttpHeaders headers = new HttpHeaders();
        headers.set("Connection", "Close");
        headers.set("User-Agent", AppConfig.getUserAgent());
        headers.setContentType(MediaType.APPLICATION_JSON);

        StringBuilder osVersion = new StringBuilder();
        osVersion.append("Android")
                .append("-")
                .append(Build.VERSION.RELEASE)
                .append(":")
                .append(dataLocalUser.getUuid())
                .append(";")
                .append("gcm")
                .append(";")
                .append(dataLocalUser.getGcmToken());

        headers.add("X-Kakao-AppVersion", GlobalApplication.getInstance().getVersionName());
        headers.add("X-Kakao-DeviceInfo", osVersion.toString());
        headers.add("X-Kakao-Country", AppConfig.countryCode);
        headers.add("accept-language", AppConfig.languageCode);

        Log2.debug(logger, "request access token header = " + headers);
        return headers;
    }

    /**
     * The parent's requestForObject yields a Boolean that is unboxed on return, so a null answer
     * would throw.
     */
    public final boolean isRegistered(String subKey) {
        assert subKey != null;

        return requestForObject("/v1/users/check?code=" + subKey, Boolean.class);
    }

    public final User registerUser(String subKey) {
        Log2.debug(logger, "-- start register new user");
        // PUT with no request body; the code travels only in the query string, and the log line
        // needs a non-null result.
        User user = put("/v1/users?code=" + subKey, null, User.class);
        Log2.debug(logger, "-- finish register new user : " + user.toString());
        return user;
    }

    /**
     * Declared last, but instance initializers run before the constructor body, so the
     * createHeaders call in the constructor already sees this logger.
     */
    private final Logger logger = Logger.getLogger("AlbumOAuthService");
}
