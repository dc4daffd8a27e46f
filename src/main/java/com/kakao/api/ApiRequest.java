/*
 * Form-POST request that checks itself before queuing, then turns the HTTP response into handler
 * messages: what 1 with the parsed JSON on success, what 2 on failure with a code in arg2 (-500
 * generic, -400 for a rejected grant). handleResponse filters by status and parseEntity reads and
 * parses the body before choosing the message.
 */
package com.kakao.api;

import android.os.Message;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * API 호출을 위한 요청
 */
final class ApiRequest extends FormPostRequest {

  public ApiRequest(ApiResponseHandler responseHandler) {
    super(responseHandler);
  }

  /**
   * 요청 파라미터를 추가한다.
   * 
   * @param key 파라미터의 키
   * @param value 파라미터의 값
   */
  @Override
  public final void addParam(String key, String value) {
    super.addParam(key, value);
  }

  /**
   * 요청을 실행한다.
   */
  @Override
  public final void execute() {
    // A handler and a non-empty URL are both required; otherwise the call only logs, and the
    // handler gets no message.
    if (this.responseHandler == null) {
      KakaoLog.getInstance().error("KakaoResponseHandler is null");

    } else if (TextUtils.isEmpty(this.url)) {
      KakaoLog.getInstance().error("Request URL is null");

    } else {
      executor.execute(this);
    }
  }

  @Override
  protected final void handleResponse(HttpResponse response) throws Exception {
    int statusCode = response.getStatusLine().getStatusCode();
    // Only 200 and 400 have their body parsed; any other status sends a failure with arg2 -500 and
    // no object, so onFailure receives a null response.
    switch (statusCode) {
    case HttpURLConnection.HTTP_OK:
    case HttpURLConnection.HTTP_BAD_REQUEST:
      parseEntity(statusCode, response.getEntity());
      break;
    default:
      responseHandler.sendMessage(Message.obtain(responseHandler, 2, statusCode, -500));
      break;
    }
  }

  @Override
  protected final void parseEntity(int statusCode, HttpEntity entity) throws Exception {
    String strResult = EntityUtils.toString(entity);
    entity.consumeContent();
    JSONObject result;
    try {
      result = new JSONObject(strResult);
    } catch (Exception e) {
      responseHandler.sendMessage(Message.obtain(responseHandler, 2, statusCode,
          -500, JsonErrors.errorJson("Unknown error.")));
      return;
    } finally {
      // Runs on the parse-failure return as well as the normal path, so the connection manager is
      // shut down before the message for a parsed body is sent.
      httpClient.getConnectionManager().shutdown();
    }
    if (statusCode == HttpURLConnection.HTTP_OK) {
      responseHandler.sendMessage(Message
          .obtain(responseHandler, 1, statusCode, 0, result));
    } else {
      // optString returns an empty string for a missing key, so a 400 without an error field takes
      // the -500 branch. Example: body {"error":"invalid_grant"} gives arg1 400, arg2 -400, and
      // stored tokens are cleared.
      if (result.optString("error").equals("invalid_grant")) {
        result.putOpt("status", -400);
        TokenManager.getInstance().clearTokens();
        responseHandler.sendMessage(Message.obtain(responseHandler, 2, statusCode,
            -400, result));
      } else {
        responseHandler.sendMessage(Message.obtain(responseHandler, 2, statusCode,
            -500, result));
      }
    }
  }
}
