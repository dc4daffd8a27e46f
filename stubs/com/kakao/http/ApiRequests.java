// Stand-in for the Kakao auth SDK's com.kakao.http.ApiRequests, which no registry serves:
// the SDK's shared com.ning AsyncHttpClient, its headers and base URLs, and a request paired with
// the ApiRequest that handles its response.
package com.kakao.http;

import android.os.Build;

import com.kakao.util.Constants;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.Request;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class ApiRequests {

    public static final AsyncHttpClient HTTP_CLIENT = new AsyncHttpClient();

    /** Sent with every SDK request and web login page. */
    public static final Map<String, String> headers;

    static {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("X-Sdk-Info", "os/android-" + Build.VERSION.SDK_INT + " lang/" + Locale.getDefault().getLanguage()
                + " device/" + Build.MODEL);
        headers = Collections.unmodifiableMap(map);
    }

    final Request request;
    final ApiRequest<?> handler;

    public ApiRequests(Request request, ApiRequest<?> handler) {
        this.request = request;
        this.handler = handler;
    }

    /** e.g. createBaseUrl(Constants.REDIRECT_URI, "oauth/token") = "http://127.0.0.1:8080/kakao/auth/oauth/token". */
    public static String createBaseUrl(String authority, String path) {
        return Constants.SCHEME + "://" + authority + "/" + path;
    }
}
