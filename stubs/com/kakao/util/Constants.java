// Stand-in for the Kakao auth SDK's com.kakao.util.Constants, which no registry serves:
// where the auth SDK sends its requests. It points at the Kakao auth host of AppConfig, which
// comes from the one server setting (system property album.server).
package com.kakao.util;

import com.kakao.album.AppConfig;

public final class Constants {

    /** Scheme of the auth host, e.g. "http". */
    public static final String SCHEME = AppConfig.kakaoAuthUrl.substring(0, AppConfig.kakaoAuthUrl.indexOf("://"));

    /**
     * The auth host without its scheme (authority and path prefix, e.g. "127.0.0.1:8080/kakao/auth"):
     * the token and authorize pages lie under it, and the web login keeps loading every page under it.
     */
    public static final String REDIRECT_URI = AppConfig.kakaoAuthUrl.substring(SCHEME.length() + 3);

    /** The page KakaoTalk hands the web login back to; the web login keeps loading it. */
    public static final String TALK_OAUTH_REDIRECT_URL = REDIRECT_URI + "/oauth/talk";

    private Constants() {
    }
}
