/*
 * Shows a dialog holding a WebView that loads the login page and acts on custom-host links the
 * page navigates to. KakaoAuthClient builds the URL with setBaseUrl and addParameter before show,
 * and onCreate loads it. WebClient intercepts navigations: a navigate host updates the title; an
 * appauth host stores tokens in TokenManager, posts a success message to the callback handler and
 * closes the dialog; a canOpenURL host answers a JavaScript callback about installed packages.
 * ChromeClient replaces JavaScript alerts and confirms with native dialogs, and the back key walks
 * history or reports a user cancel.
 */
package com.kakao.api;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

final class LoginWebDialog extends Dialog {
  private ProgressDialog progressDialog;
  private ApiResponseHandler callback;
  private String title;
  private String url;
  private WebView webView;

  public LoginWebDialog(Context context, ApiResponseHandler callback, String title) {
    super(context, android.R.style.Theme_Black);
    this.callback = callback;
    this.title = title;
  }

  public final LoginWebDialog setBaseUrl(String url) {
    // The separator lets each addParameter call append key=value&, so the final URL ends with a
    // trailing ampersand. setBaseUrl must come first; otherwise addParameter concatenates onto
    // null and the URL starts with the text null.
    this.url = url + "?";
    return this;
  }

  public final LoginWebDialog addParameter(String key, String value) {
    // Pairs are concatenated as given, e.g. key os with value android turns main.html? into
    // main.html?os=android&.
    this.url += key + "=" + value + "&";
    return this;
  }

  // Drops the query string, which can carry the client secret or tokens.
  private static String withoutQuery(String url) {
    if (url == null) {
      return null;
    }
    int queryStart = url.indexOf('?');
    return queryStart < 0 ? url : url.substring(0, queryStart);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected final void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Only a non-empty title restyles the title bar, with a drawable read from a classpath
    // resource whose stream is closed in the inner finally.
    if (title != null && !TextUtils.isEmpty(title)) {
      try {
        View titleView = getWindow().findViewById(android.R.id.title);
        ViewParent parent = titleView.getParent();
        InputStream in = getClass().getResourceAsStream("/bg_tab_indicator.png");
        Drawable d;
        try {
          d = Drawable.createFromStream(in, title);
        } finally {
          if (in != null) {
            in.close();
          }
        }
        ((View)parent).setBackgroundDrawable(d);
      } catch(Exception e) {
        KakaoLog.getInstance().logException(e);
      } finally {
        setTitle(title);
      }
    }

    // webView stays null until onCreate runs, and onKeyDown dereferences it.
    webView = new WebView(getContext());
    webView.setWebViewClient(new WebClient());
    webView.setWebChromeClient(new ChromeClient());
    // Page alerts, confirms and the canOpenURL callback all run through JavaScript; password and
    // form-data saving are turned off.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setSavePassword(false);
    webView.getSettings().setSaveFormData(false);
    webView.loadUrl(url);
    webView.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT));
    // Only the part before the query is logged.
    KakaoLog.getInstance().debug("url: " + withoutQuery(url));

    addContentView(webView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT));
  }

  private final class ChromeClient extends WebChromeClient {
    @Override
    public final boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
      new AlertDialog.Builder(getContext())
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                  result.confirm();
                }
              })
              .setCancelable(false)
              .create()
              .show();

      return true;
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
      String finalMessage = null;
      String positiveStr = null;
      String negativeStr = null;

      try {
        // The message may be JSON with message, positive and negative fields. If parsing fails or
        // a field is empty, the raw message and the stock OK and Cancel labels are used; plain
        // text Continue? shows as-is with OK and Cancel.
        JSONObject info = new JSONObject(message);
        finalMessage = info.optString("message");
        positiveStr = info.optString("positive");
        negativeStr = info.optString("negative");
      } catch (JSONException e) {
        KakaoLog.getInstance().error("JSONException: " + e.getMessage());
      } finally {
        finalMessage = TextUtils.isEmpty(finalMessage) ? message : finalMessage;
        positiveStr = TextUtils.isEmpty(positiveStr) ? getContext().getString(android.R.string.ok) : positiveStr;
        negativeStr = TextUtils.isEmpty(negativeStr) ? getContext().getString(android.R.string.cancel) : negativeStr;

        new AlertDialog.Builder(getContext())
                .setMessage(finalMessage)
                .setPositiveButton(positiveStr, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                  }
                })
                .setNegativeButton(negativeStr, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                  }
                })
                .setCancelable(false)
                .create()
                .show();
      }
      return true;
    }
  }

  private final class WebClient extends WebViewClient {
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Logged at error level with the query removed.
      KakaoLog.getInstance().error("url: " + withoutQuery(url));

      boolean bypass = false;
      URI uri = null;

      // An unparsable URL leaves uri null and skips the custom-host handling, falling through to
      // the market check and the default behaviour.
      try {
        uri = new URI(url);
      } catch (URISyntaxException e) {
      }

      if (uri != null) {
        List<NameValuePair> parameters = URLEncodedUtils.parse(uri, "UTF-8");

        // Only the host is compared. A navigate link sets the title from its title parameter (the
        // last one wins if repeated) and the load is consumed.
        if ("navigate".equals(uri.getHost())) {
          for (NameValuePair p : parameters) {
            String key = p.getName();
            String value = p.getValue();
            if ("title".equals(key)) {
              LoginWebDialog.this.title = value;
            }
          }
          setTitle(title);
          return true;
        } else if ("appauth".equals(uri.getHost())) {
          String accessToken = null;
          String refreshToken = null;
          // Every query parameter is copied into params, which becomes the success message
          // payload.
          JSONObject params = new JSONObject();
          for (NameValuePair p : parameters) {
            try {
              String key = p.getName();
              String value = p.getValue();
              params.put(key, value);
              if ("access_token".equals(key)) {
                accessToken = value;
              } else if ("refresh_token".equals(key)) {
                refreshToken = value;
              }
            } catch (JSONException e) {
              KakaoLog.getInstance().warn(e.getMessage());
            }
          }
          // The access token is stored even when absent, as null. The refresh token is stored only
          // when non-empty, and the listener is notified before the callback message is posted.
          TokenManager.getInstance().setAccessToken(accessToken);
          if (!TextUtils.isEmpty(refreshToken)) {
            TokenManager.getInstance().setRefreshToken(refreshToken);
          }
          TokenManager.getInstance().notifyListener();
          if (callback != null) {
            // A what 1 message with status 200 and error 0 has the same shape KakaoAuthClient
            // posts after a code exchange.
            callback.sendMessage(Message.obtain(callback, 1, 200, 0, params));
          }
          // Closing the dialog ends the flow, and returning true keeps the WebView from loading
          // the custom link.
          dismiss();
          return true;
        } else if ("canOpenURL".equals(uri.getHost())) {
          String callbackStr = null;
          String id = null;
          for (NameValuePair p : parameters) {
            String key = p.getName();
            String value = p.getValue();
            if ("id".equals(key)) {
              id = value;
            } else if ("callback".equals(key)) {
              callbackStr = value;
            }
          }

          // true when an installed package name matches the given pattern
          boolean canOpen = false;
          // With no id, canOpen stays false and the callback still receives 0.
          if (!TextUtils.isEmpty(id)) {
            PackageManager pm = getContext().getPackageManager();
            for(ApplicationInfo app : pm.getInstalledApplications(0)) {
              if (app.packageName.matches(id)) {
                canOpen = true;
                break;
              }
            }
          }

          // The callback named in the link is called with 1 or 0; callback=cb with a matching
          // package runs cb(1). Without a callback parameter, the link falls through to the checks
          // below.
          if (!TextUtils.isEmpty(callbackStr)) {
            webView.loadUrl(String.format("javascript:%s(%s)", callbackStr, canOpen ? "1" : "0"));
            return true;
          }
        }
      }

      // Market links are handed to the system as a view intent instead of being loaded in the
      // WebView.
      if (url.startsWith("market://")) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getContext().startActivity(intent);
        bypass = true;
      }
      // bypass is true only for market links; other URLs get the default WebViewClient decision.
      return bypass ? bypass : super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // A loading dialog is shown at each page start unless one is already visible, so redirects
      // do not stack dialogs.
      if (progressDialog == null || !progressDialog.isShowing()) {
        progressDialog = ProgressDialog.show(getContext(), null, "Loading...");
      }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      try {
        // Exceptions from dismiss are ignored here and in onReceivedError.
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      } catch (Exception e) {}
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      try {
        if (progressDialog != null && progressDialog.isShowing())
          progressDialog.dismiss();
      } catch (Exception e) {}
      // Replacing the failed page with a blank one and clearing history leaves the back key no
      // page to return to, so it reports a cancel.
      view.loadUrl("about:blank");
      view.clearHistory();
    }
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first walks WebView history. With none left, the callback gets a what 2 failure with
    // -500 and Cancel by User., and the key then reaches the default dialog handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (webView.canGoBack()) {
        webView.goBack();
        return true;
      } else {
        if (callback != null) {
          callback.sendMessage(Message.obtain(callback, 2, 200, -500, JsonErrors.errorJson("Cancel by User.")));
        }
      }
    }
    return super.onKeyDown(keyCode, event);
  }
}
