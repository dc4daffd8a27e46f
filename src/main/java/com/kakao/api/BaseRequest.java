/*
 * Subclasses build the HTTP request from their params. execute hands the object to a shared thread
 * pool, where run sends message 0 to the handler, executes the request, and routes the response. A
 * 401 is sent as message 4, and any other response goes through handleResponse to parseEntity,
 * which sends 1 or 2 with the JSON body. Exceptions are logged and become message 2 with an error
 * JSON, unless the request was canceled. cancel may come from another thread, so the request and
 * canceled fields are volatile.
 */
package com.kakao.api;

import android.os.Message;

import java.net.HttpURLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 요청의 기반 클래스. executor에서 실행되어 결과를 responseHandler에 메시지로 보낸다.
 * (0 시작, 1 성공, 2 실패, 4 토큰 갱신)
 */
abstract class BaseRequest implements Runnable {

  /**
   * One cached pool is shared by all requests, and it adds threads when all are busy.
   */
  static Executor executor = Executors.newCachedThreadPool();

  protected ApiResponseHandler responseHandler;
  protected String url;
  protected HttpClient httpClient = new DefaultHttpClient();

  private volatile HttpUriRequest request;
  private volatile boolean canceled = false;

  public BaseRequest(ApiResponseHandler responseHandler) {
    this.responseHandler = responseHandler;
    if (responseHandler != null) {
      responseHandler.setRequest(this);
    }
  }

  public abstract void addParam(String key, String value);

  public void execute() {
    executor.execute(this);
  }

  protected abstract HttpUriRequest createRequest() throws Exception;

  protected void handleResponse(HttpResponse response) throws Exception {
    parseEntity(response.getStatusLine().getStatusCode(), response.getEntity());
  }

  /**
   * 응답 본문(JSON)을 200이면 성공(1), 그 밖에는 실패(2)로 보낸다.
   */
  protected void parseEntity(int statusCode, HttpEntity entity) throws Exception {
    // The body must be a JSON object whatever the status is. A body that is not JSON throws, and
    // run then reports it as message 2 with arg1 0 instead of the HTTP status.
    JSONObject result = new JSONObject(EntityUtils.toString(entity));
    if (statusCode == HttpURLConnection.HTTP_OK) {
      responseHandler.sendMessage(Message.obtain(responseHandler, 1, statusCode, 0, result));
    } else {
      // arg1 carries the HTTP status and arg2 carries -500 for a failure.
      responseHandler.sendMessage(Message.obtain(responseHandler, 2, statusCode, -500, result));
    }
  }

  public final void setUrl(String baseUrl, String path) {
    this.url = baseUrl + path;
  }

  /**
   * 실행 중인 요청을 중단하고, 이후로는 핸들러에 메시지를 보내지 않는다.
   */
  public void cancel() {
    this.canceled = true;
    HttpUriRequest current = this.request;
    if (current != null) {
      current.abort();
    }
  }

  @Override
  public void run() {
    // The start message goes out before the request is built, so the handler sees a start even
    // when createRequest fails.
    responseHandler.sendMessage(Message.obtain(responseHandler, 0));
    try {
      request = createRequest();
      HttpResponse response = httpClient.execute(request);
      // If cancel aborts the request during execute, execute throws and the catch below stays
      // silent. If execute returns first, this check drops the response.
      if (canceled) {
        return;
      }
      // 만료된 토큰은 응답 401로 알려지며, 핸들러가 토큰을 갱신한다.
      if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
        responseHandler.sendMessage(Message.obtain(responseHandler, 4,
            HttpURLConnection.HTTP_UNAUTHORIZED, 0));
      } else {
        handleResponse(response);
      }
    } catch (Exception e) {
      KakaoLog.getInstance().logException(e);
      // After cancel the exception, usually caused by the abort, is only logged.
      if (!canceled) {
        responseHandler.sendMessage(Message.obtain(responseHandler, 2, 0, -500,
            JsonErrors.errorJson(e.toString())));
      }
    }
  }
}
