/*
 * Drives OAuth login: the constructor stores the client settings in the TokenManager singleton,
 * login tries an installed native login app through an intent and falls back to a web dialog, and
 * onActivityResult exchanges the returned authorization code for tokens through TokenApi. Base
 * URLs are fixed once in the static initializer from the Environment constant. The constructor
 * must run before login, because both login paths and the token request read userName, scope and
 * the client id back from TokenManager. Results reach the caller's ApiResponseHandler as messages,
 * and stored tokens are followed by TokenManager.notifyListener.
 */
package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.kakao.album.AppConfig;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class KakaoAuthClient {

  /**
   * Because this is a final Release constant, every switch below falls to its default branch: the
   * auth and API URLs come from AppConfig, and the story upload URL comes from its default case.
   */
  static final Environment environment = Environment.Release;

  static final String AUTH_BASE_URL;
  static final String API_BASE_URL;
  static final String STORY_UPLOAD_URL;

  static {
    switch (environment) {
      case Alpha:
        AUTH_BASE_URL = "https://alpha-auth.kakao.com";
        break;
      case Sandbox:
        AUTH_BASE_URL = "https://sandbox-auth.kakao.com";
        break;
      case Beta:
        AUTH_BASE_URL = "https://beta-auth.kakao.com";
        break;
      default:
        AUTH_BASE_URL = AppConfig.kakaoAuthUrl;
    }
    switch (environment) {
      case Alpha:
        API_BASE_URL = "https://alpha-api.kakao.com/v1";
        break;
      case Sandbox:
        API_BASE_URL = "https://sandbox-api.kakao.com/v1";
        break;
      case Beta:
        API_BASE_URL = "https://beta-api.kakao.com/v1";
        break;
      default:
        API_BASE_URL = AppConfig.kakaoApiUrl;
    }
    switch (environment) {
      case Alpha:     STORY_UPLOAD_URL = "http://story-alpha.example";             break;
      default:        STORY_UPLOAD_URL = "https://up-m-story.kakao.com";           break;
    }
  }

  /**
   * Stores a token pair obtained elsewhere through TokenManager, bypassing both login paths.
   */
  public static void putValue(String access_token, String refresh_token) {
    TokenManager.getInstance().saveTokens(access_token, refresh_token);
  }

  /**
   * Registers the listener on TokenManager, whose notifyListener is called after either login path
   * stores new tokens.
   */
  public static void setResultListener(ResultListener listener) {
    TokenManager.getInstance().setTokenListener(listener);
  }

  public static void setLogLevel(LogLevel level) {
    KakaoLog.getInstance().setLevel(level);
  }

  private boolean activityResultReceived = false;

  /**
   * 카카오 계정으로 로그인 합니다.
   * 카카오앱이 설치된 경우 카카오앱을 통해 로그인 합니다.
   * 카카오앱이 없을 경우 웹뷰를 통해 로그인 합니다.
   * @param activity 부모 액티비티
   */

  public static void login(Activity activity, ApiResponseHandler handler) {
    KakaoLog.getInstance().debug("login()");
    handler.setActivity(activity);

    // The intent carries the userName value as client_id. It is used only if some activity
    // resolves it and the installed app version reported by SdkUtils is at least 71.
    Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("kakaoauth://requestemailidlogin?client_id=" + TokenManager.getInstance().getUserName()));
    final int version = SdkUtils.getKakaoTalkVersion(activity);
    final List<ResolveInfo> resolveInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    final boolean isKakaoAuthActivityExist = resolveInfoList != null && resolveInfoList.size() > 0;
    // Both conditions are required; otherwise no activity is started and the web dialog is shown
    // instead.
    boolean isKakaoLoginAvailable = isKakaoAuthActivityExist && version >= 71;
    if (isKakaoLoginAvailable) {
      // Request code 17797 must match the check in onActivityResult, which the host activity has
      // to forward its result to.
      activity.startActivityForResult(intent, 17797);
    } else {
      isKakaoLoginAvailable = false;
    }

    if (!isKakaoLoginAvailable) {
      loginWithWebView(activity, handler);
    }
  }

  /**
   * 카카오 계정으로 로그인 합니다.
   * 웹뷰를 통해 로그인 합니다.
   * @param activity 부모 액티비티
   */
  public static void loginWithWebView(Activity activity, ApiResponseHandler handler) {
    // Parameters are appended in this order: userName goes out as client_id, scope as
    // client_secret, and the device language and installed app version as lang and v.
    final String appName = "카카오 로그인";
    final Locale locale = activity.getResources().getConfiguration().locale;
    final int version = SdkUtils.getKakaoTalkVersion(activity);
    LoginWebDialog loginWebDialog = new LoginWebDialog(activity, handler, appName);
    loginWebDialog
            .setBaseUrl(AUTH_BASE_URL + "/sdks/main.html")
            .addParameter("client_id", TokenManager.getInstance().getUserName())
            .addParameter("client_secret", TokenManager.getInstance().getScope())
            .addParameter("os", "android")
            .addParameter("lang", locale.getLanguage())
            .addParameter("v", Integer.toString(version))
            .addParameter("sdk_ver", "1.1.0")
            .show();
  }

  /**
   * {@link #login(Activity, ApiResponseHandler)} 의 콜백을 받아야 합니다.
   * @param requestCode KakaoTalk auth
   */
  public final void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, final ApiResponseHandler handler) {
    activityResultReceived = true;
    KakaoLog.getInstance().debug("onActivityResult()");
    // Any other outcome, including a cancelled activity or missing data, ends in onFailure with
    // HTTP 200 and error code -500.
    if (requestCode == 17797 && resultCode == Activity.RESULT_OK && data != null) {

      String user_id =  data.getStringExtra("authorization_code");
      final boolean wantChangeAccount = data.getBooleanExtra("changeaccount", false);

      // The extra is stored as user_id and later sent as the code parameter; empty means the app
      // returned no code.
      if (TextUtils.isEmpty(user_id)) {
        KakaoLog.getInstance().error("authorization_code is null.");

        // When the app asks to change account, the web login is retried instead of failing; this
        // needs a non-null activity.
        if (wantChangeAccount && activity != null) {
          loginWithWebView(activity, handler);
        } else {
          handler.onFailure(200, -500, JsonErrors.errorJson("Unknown error."));
        }
      } else {
        // Must be stored before requestAccessToken, which reads it back from TokenManager as the
        // code parameter.
        TokenManager.getInstance().setUserId(user_id);

        // The wrapper forwards onStart to the caller's handler and posts outcomes as messages:
        // what 1 with status, error code and response on success, and what 2 on failure. These are
        // the same codes LoginWebDialog posts.
        TokenApi.getInstance().requestAccessToken(new ApiResponseHandler(handler.getContext()) {
          @Override
          public void onStart() {
            super.onStart();
            handler.onStart();
          }

          @Override
          protected void onSuccess(int httpStatus, int errorCode, JSONObject response) {
            final String access_token = response.optString("access_token");
            final String refresh_token = response.optString("refresh_token");
            // The access token is always replaced, with an empty string if optString finds none;
            // the refresh token is kept unless a non-empty one came back.
            TokenManager.getInstance().setAccessToken(access_token);
            if (!TextUtils.isEmpty(refresh_token)) {
              TokenManager.getInstance().setRefreshToken(refresh_token);
            }
            TokenManager.getInstance().notifyListener();
            handler.sendMessage(Message.obtain(handler, 1, httpStatus, errorCode, response));
          }

          @Override
          public void onFailure(int httpCode, int errorCode, JSONObject json) {
            handler.sendMessage(Message.obtain(handler, 2, httpCode, errorCode, json));
          }
        });
      }
    } else {
      handler.onFailure(200, -500, JsonErrors.errorJson("Unknown error."));
    }
  }

  /**
   * Values are stored under other names: userName is sent as client_id, scope as client_secret,
   * and callback_url, kept as the client id, as redirect_uri. PreferenceStore is set up with the
   * context and userName.
   */
  public KakaoAuthClient(Context context, String userName, String scope,String callback_url)
  {
    TokenManager.getInstance().setUserName(userName);
    TokenManager.getInstance().setScope(scope);
    TokenManager.getInstance().setClientId(callback_url);
    PreferenceStore.getInstance(context, userName);

  }

  public static interface ResultListener {
    void onResult(String accessToken, String refreshToken);
  }

  enum Environment {
    Alpha, Sandbox, Beta, Release
  }

  public static enum LogLevel {
    Verbose, Debug, Info, Warn, Error, Release
  }
}
