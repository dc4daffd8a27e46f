// Stand-in for the Kakao auth SDK's com.kakao.exception.WebViewError, which no registry serves:
// a page of the web login failed to load.
package com.kakao.exception;

public class WebViewError extends Exception {

    private static final long serialVersionUID = 1L;

    public WebViewError(int errorCode, String description, String failingUrl) {
        super("WebView error " + errorCode + ": " + description + " (" + failingUrl + ")");
    }
}
