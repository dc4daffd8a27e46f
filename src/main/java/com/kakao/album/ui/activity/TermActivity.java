/*
 * Shows a terms page or any given URL in a WebView, with an indeterminate progress indicator in
 * the action bar while it loads. onCreate loads the agreement's full-text URI under the auth
 * host's /v1 path, or else the url extra, and sends an accept-language header of ko, ja or en.
 * TermWebViewClient keeps link navigation inside the WebView and hides the indicator when a page
 * finishes, fails or hits a certificate error.
 */
package com.kakao.album.ui.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.model2.Agreement;
import com.kakao.album.ui.base.BaseActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TermActivity extends BaseActivity {
	private Agreement agreement;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_term);

		WebView webView = (WebView) findViewById(R.id.term_web_term_info);
		webView.setWebViewClient(new TermWebViewClient());

		agreement = getIntent().getParcelableExtra("agreement");

		Map<String, String> headerMap = new HashMap<String, String>(1);

		Resources res = getResources();
		Configuration config = res.getConfiguration();

		Locale currentLocale = config.locale;
		String langCode = "en";
		// Only locales that equal KOREA, KOREAN, JAPAN or JAPANESE send their own language code;
		// every other locale sends en.
		if (currentLocale.equals(Locale.KOREA) || currentLocale.equals(Locale.KOREAN)
				|| currentLocale.equals(Locale.JAPAN) || currentLocale.equals(Locale.JAPANESE)) {
			langCode = currentLocale.getLanguage();
		}

		headerMap.put("accept-language", langCode);

		// An agreement extra wins over the title and url extras, which are used only when it is
		// absent.
		if (agreement != null) {
			setTitle(agreement.title);
			webView.loadUrl(AppConfig.authHost + "/v1" + agreement.fullTextUri, headerMap);
		} else {
			setTitle(getIntent().getStringExtra("title"));
			webView.loadUrl(getIntent().getStringExtra("url"), headerMap);
		}

		getSherlock().setProgressBarIndeterminate(true);
		getActionBarSherlock().setProgressBarIndeterminateVisibility(true);
	}

	private final class TermWebViewClient extends WebViewClient {

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links load in this same view instead of an outside browser; these loads do not pass
			// the accept-language header map.
			view.loadUrl(url);
			return true;
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			getActionBarSherlock().setProgressBarIndeterminateVisibility(false);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// the default implementation cancels the load on certificate errors
			super.onReceivedSslError(view, handler, error);
			// The progress indicator is also stopped after a certificate error.
			getActionBarSherlock().setProgressBarIndeterminateVisibility(false);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			getActionBarSherlock().setProgressBarIndeterminateVisibility(false);
		}
	}
}
