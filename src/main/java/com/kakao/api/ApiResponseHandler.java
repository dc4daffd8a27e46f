/*
 * Turns request messages into callbacks: what 0 shows an optional progress dialog and calls
 * onStart, what 1 and 2 dismiss it and call onSuccess or onFailure with arg1, arg2 and the JSON
 * object, and what 4 starts an access-token refresh. A dialog is shown only when an Activity is
 * set, through the Activity constructor or setActivity. The refresh path relies on the request
 * given to setRequest and writes the new tokens into TokenManager.
 */
package com.kakao.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * 요청에 대한 응답을 처리하는 핸들러
 * 
 */
public abstract class ApiResponseHandler extends Handler {
  private Context context;
  private Activity activity;
  private boolean cancelable;
  private BaseRequest request;
  private AlertDialog progressDialog;

  /**
   * With only a Context, activity stays null, so a start message shows no progress dialog.
   */
  public ApiResponseHandler(Context context) {
    this.context = context;
  }

  public ApiResponseHandler(Activity activity) {
    this.context = activity;
    this.activity = activity;
    this.cancelable = false;
  }

  /**
   * Exceptions from dismissing are swallowed so the result callback that follows still runs.
   */
  private void dismissProgress() {
    try {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    } catch (Exception e) {
    }
  }

  protected void onStart() {
  }

  protected abstract void onSuccess(int httpStatus, int actionType, JSONObject response);

  protected abstract void onFailure(int httpStatus, int statusCode, JSONObject response);

  public final Context getContext() {
    return this.context;
  }

  // 이 두 메소드는 라이브러리 내부에서만 쓰인다.
  final void setActivity(Activity activity) {
    this.activity = activity;
  }

  final void setRequest(BaseRequest request) {
    this.request = request;
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
    case 0: // 요청 시작
      // A dialog that is already showing is kept, so repeated start messages do not stack dialogs.
      if (this.progressDialog == null || !this.progressDialog.isShowing()) {
        if (this.activity != null) {
          ProgressBar loadingMessage = new ProgressBar(activity.getApplicationContext());
          loadingMessage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
          loadingMessage.setPadding(10, 10, 10, 10);
          this.progressDialog = new AlertDialog.Builder(this.activity).create();
          this.progressDialog.setView(loadingMessage);
          this.progressDialog.setCancelable(this.cancelable);
          this.progressDialog.show();
        }
      }
      onStart();
      break;
    case 1: // 성공
      dismissProgress();
      onSuccess(msg.arg1, msg.arg2, (JSONObject) msg.obj);
      break;
    case 2: // 실패
      dismissProgress();
      onFailure(msg.arg1, msg.arg2, (JSONObject) msg.obj);
      break;
    case 4: // 토큰 갱신
      KakaoLog.getInstance().debug("start refresh token");
      // The refresh handler is built from the Context alone, so it shows no progress dialog;
      // request must have been set through setRequest first, since both callbacks use it.
      TokenApi.getInstance().refreshAccessToken(new ApiResponseHandler(this.context) {
        @Override
        protected final void onSuccess(int actionType, int statusCode, JSONObject response) {
          String newAccessToken = response.optString("access_token");
          String newRefreshToken = response.optString("refresh_token");
          TokenManager.getInstance().setAccessToken(newAccessToken);
          // An empty refresh token in the response keeps the previously stored one.
          if (!TextUtils.isEmpty(newRefreshToken)) {
            TokenManager.getInstance().setRefreshToken(newRefreshToken);
          }
          TokenManager.getInstance().notifyListener();
          ApiResponseHandler.this.request.cancel();
          KakaoLog.getInstance().debug("success to refresh token");
        }

        @Override
        protected final void onFailure(int actionType, int statusCode, JSONObject response) {
          // The first argument is msg.arg1, the HTTP status of the refresh call: a 400 clears the
          // tokens and forwards the failure to the original request's handler as what 2, while any
          // other status only cancels the request.
          switch (actionType) {
          case HttpURLConnection.HTTP_BAD_REQUEST:
            TokenManager.getInstance().clearTokens();
            ApiResponseHandler.this.request.responseHandler.sendMessage(Message.obtain(
                ApiResponseHandler.this.request.responseHandler, 2, actionType,
                statusCode, response));
            break;
          default:
            ApiResponseHandler.this.request.cancel();
            break;
          }
        }
      });
      break;
    default:
      break;
    }
  }
}
