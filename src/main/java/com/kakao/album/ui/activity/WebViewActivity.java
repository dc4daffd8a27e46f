/*
 * Loads the page named by the "url" extra in a JavaScript-enabled WebView, titled by the "title"
 * extra. An accept-language header is chosen from the device locale. PageLoadClient hides the
 * title-bar spinner when loading finishes, fails, or meets a certificate error. It also sends
 * phone, store and web links to outside apps rather than loading them in the view.
 */
package com.kakao.album.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kakao.album.R;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends BaseActivity {
    protected static final Logger log = Logger.getLogger("WebViewActivity");

    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this call precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        setTitle(getIntent().getStringExtra("title"));

        String url = getIntent().getStringExtra("url");
        webView = (WebView) findViewById(R.id.webview_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageLoadClient());

        Map<String, String> headers = new HashMap<String, String>(1);
        Locale locale = getResources().getConfiguration().locale;
        // Only exact matches count. For example, ko_KR gives "ko", ja gives "ja", and fr_FR or
        // en_US falls through to "en"; a Korean locale with another region also gets "en".
        if (locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN))
            headers.put("accept-language", Locale.KOREA.getLanguage());
        else if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE))
            headers.put("accept-language", Locale.JAPAN.getLanguage());
        else
            headers.put("accept-language", "en");
        webView.loadUrl(url, headers);

        // The spinner stays on until one of the client's finish, error or certificate callbacks
        // turns it off.
        getSherlock().setProgressBarIndeterminate(true);
        getActionBarSherlock().setProgressBarIndeterminateVisibility(true);
    }

    private final class PageLoadClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            getActionBarSherlock().setProgressBarIndeterminateVisibility(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            getActionBarSherlock().setProgressBarIndeterminateVisibility(false);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            // pages with an invalid certificate are not loaded
            handler.cancel();
            getActionBarSherlock().setProgressBarIndeterminateVisibility(false);
        }

        /**
         * Returning true tells the WebView not to load the link itself, because an external intent
         * has already handled it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log2.info(log, "url " + url);

            try {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    // A web link containing the app's package id is redirected to the store app.
                    // Every other web link opens in an outside viewer, not in this WebView.
                    if (url.contains("id=com.kakao.album")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.kakao.album"));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                } else {
                    // Other schemes fall back to WebViewClient's default handling.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            } catch (Exception e) {
                Log2.error(log, e);
                // If starting the intent fails, a web link returns false so the WebView loads it
                // itself, while tel: and market: links return true and are dropped.
                return !url.startsWith("http://") && !url.startsWith("https://");
            }
            return true;
        }
    }
}
