package com.kakao.album;

import android.os.Build;

import com.kakao.api.KakaoAuthClient;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Build settings, keys and server addresses. The one setting that says where the server is is
 * the system property album.server (a base URL such as http://127.0.0.1:8080); every host below
 * (api, auth, media, kakao api, kakao auth) and every URL built on them derives from it.
 */
public final class AppConfig {

    public enum BuildType {
        Debug, Release
    }

    public static final BuildType buildType = BuildType.Release;
    public static final boolean debugBuild = buildType != BuildType.Release;
    public static final KakaoAuthClient.LogLevel kakaoLogLevel = debugBuild ? KakaoAuthClient.LogLevel.Debug : KakaoAuthClient.LogLevel.Release;

    /** Base URL of the server, from the system property album.server, without a trailing '/'. */
    public static final String serverUrl = System.getProperty("album.server", "http://localhost:8080").replaceAll("/+$", "");

    // hosts
    public static final String apiHost = serverUrl;
    public static final String authHost = serverUrl + "/auth";
    public static final String mediaHost = serverUrl + "/media";
    public static final String kakaoApiUrl = serverUrl + "/kakao/v1";
    public static final String kakaoAuthUrl = serverUrl + "/kakao/auth";

    // auth server
    public static final String authTokenUrl = authHost + "/oauth/token";

    // app API; the formats take the id (%d) or the language (%s)
    public static final String albumUrl = apiHost + "/albums/%d";
    /** URI template; its one variable is the album id. */
    public static final String photosUrl = apiHost + "/albums/{albumId}/photos";
    public static final String photoCommentsUrl = apiHost + "/photos/%d/comments";
    public static final String photoNoticeUrl = apiHost + "/photos/%d/notice";
    public static final String copyPhotosUrl = apiHost + "/photos/copy";
    public static final String photoDumpUrl = apiHost + "/photos/dump";
    public static final String usersUrl = apiHost + "/users/me";
    public static final String profileUrl = usersUrl + "/image";
    public static final String logoutUrl = usersUrl + "/logout";
    public static final String pushTokenRefreshUrl = usersUrl + "/pushtoken";
    public static final String newCountUrl = apiHost + "/notices/newcount";
    public static final String mainUrl = apiHost + "/main";
    public static final String appCheckUrl = apiHost + "/app/check";
    public static final String appVersionUrl = apiHost + "/app/version";
    public static final String agreementsUrl = apiHost + "/agreements";
    public static final String reportUrl = apiHost + "/report";
    public static final String noticesUrl = apiHost + "/web/notices?lang=%s";
    public static final String helpsUrl = apiHost + "/web/help?lang=%s";

    // keys (placeholders)
    public static final String albumAppKey = "album-app-key";
    public static final String albumAppSecret = "album-app-secret";
    public static final String kakaoAppKey = "kakao-app-key";
    public static final String kakaoAppSecret = "kakao-app-secret";
    /** GCM sender id (the push project's number); shared by the service and the registrars. */
    public static final String gcmSenderId = "YOUR_GCM_SENDER_ID";
    public static final String kakaoScheme = "kakao" + kakaoAppKey + "://exec";

    public static final class ApiEnvironment {
        public final long kakaoRefreshTokenLifetime;

        ApiEnvironment(long kakaoRefreshTokenLifetime) {
            this.kakaoRefreshTokenLifetime = kakaoRefreshTokenLifetime;
        }
    }

    /** The Kakao refresh token is taken to live one day (86,400,000 ms). */
    public static final ApiEnvironment apiEnvironment = new ApiEnvironment(24L * 60 * 60 * 1000);

    // device locale, sent as headers
    public static final String countryCode = Locale.getDefault().getCountry();
    public static final String languageCode = Locale.getDefault().getLanguage();
    public static final int timezoneOffsetHours = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);

    private AppConfig() {
    }

    /**
     * The app version travels in its own header (X-Kakao-AppVersion).
     */
    public static String getUserAgent() {
        return "KakaoAlbum (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "; " + languageCode + "-" + countryCode + ")";
    }

    // media paths start with '/', and a thumbnail is the media path under /thumb/<size>
    public static String getTinyThumbnailUrl(String path) {
        return mediaHost + "/thumb/tiny" + path;
    }

    public static String getSmallThumbnailUrl(String path) {
        return mediaHost + "/thumb/small" + path;
    }

    public static String getThumbnailUrl(String path) {
        return mediaHost + "/thumb/medium" + path;
    }

    public static String getLargeThumbnailUrl(String path) {
        return mediaHost + "/thumb/large" + path;
    }
}
