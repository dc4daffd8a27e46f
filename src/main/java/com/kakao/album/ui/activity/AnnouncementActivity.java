/*
 * Shows a notice page in a WebView with JavaScript enabled, loading either the URL from the "url"
 * extra or the notices URL filled in with a language code, and sending that same code as an
 * accept-language header. Opening the screen clears the local user's new-notice flag. An inner
 * WebViewClient hides the indeterminate progress spinner when the page finishes, fails or hits a
 * certificate error. It also sends phone, store and web links out to other apps. Closing the
 * screen calls UIUtil.startRootIfBackground before the normal finish.
 */
package com.kakao.album.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class AnnouncementActivity extends BaseActivity {

    protected final static Logger LOG5 = Logger.getLogger("AnnouncementActivity");

    @Override
    public void finish() {
        // Runs before super.finish() so the root check happens while this activity is still alive.
        UIUtil.startRootIfBackground(this);
        super.finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView; the spinner turned on below depends on it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_announcement);

        setTitle(R.string.announcement);

        GlobalApplication.getInstance().getLocalUser().clearNewAppNotice();

        String url = getIntent().getStringExtra("url");
        // A missing or empty extra falls back to the notices URL; on a Japanese (ja) device, for
        // example, "ja" is formatted into AppConfig.noticesUrl.
        if (TextUtils.isEmpty(url)) {
            url = String.format(AppConfig.noticesUrl, getPreferredLanguage());
        }

        final WebView webView = (WebView) findViewById(R.id.webview_webview);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebClient());
        // The spinner stays visible until one of the WebClient callbacks hides it.
        getSherlock().setProgressBarIndeterminate(true);
        getSherlock().setProgressBarIndeterminateVisibility(true);

        Map<String, String> headers = new HashMap<String, String>(1);
        headers.put("accept-language", getPreferredLanguage());
        webView.loadUrl(url, headers);
    }

    /**
     * Locale.equals compares language, country and variant, so only exactly ko_KR, ko, ja_JP or ja
     * yield "ko" or "ja"; any other locale, such as ko_US or fr_FR, gives "en".
     */
    private String getPreferredLanguage() {
        final Locale locale = getResources().getConfiguration().locale;
        if (locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN) || locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            return locale.getLanguage();
        } else {
            return "en";
        }
    }

    private final class WebClient extends WebViewClient {
        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Guards against the Sherlock helper being unavailable when a callback arrives.
            if (getSherlock() != null) {
                getSherlock().setProgressBarIndeterminateVisibility(false);
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (getSherlock() != null) {
                getSherlock().setProgressBarIndeterminateVisibility(false);
            }
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            // Cancels the load on any certificate error, so the page never shows and the spinner
            // has to be hidden here as well.
            handler.cancel();
            if (getSherlock() != null) {
                getSherlock().setProgressBarIndeterminateVisibility(false);
            }
        }

        /**
         * Returning true means the URL was handed to another app and the WebView stays on the
         * current page. Every http or https link leaves the WebView, so only the first page loads
         * inside it. If starting an activity throws, false lets the WebView load an http or https URL
         * itself; any other URL is not loaded.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log2.info(LOG5, "url " + url);
            try {
                // tel: links open the dialer with the number filled in rather than placing the
                // call.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    if (url.contains("id=com.kakao.album")) {
                        // 이 앱의 스토어 링크는 플레이스토어로 이동시킨다.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.kakao.album"));
                        startActivity(intent);
                    } else {
                        // 메인브라우저로 보낸다
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                } else {
                    // Schemes other than tel, market and http(s) get the default WebViewClient
                    // handling.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            } catch (Exception e) {
                Log2.error(LOG5, e);
                return !url.startsWith("http://") && !url.startsWith("https://");
            }
            return true;
        }
    }
}
