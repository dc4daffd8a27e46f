// Stand-in for the Kakao auth SDK's com.kakao.http.ApiRequest, which no registry serves:
// handles the com.ning response of one request: a 2xx JSON body is read into the result type
// (Jackson) and handed to onSuccess; any other status goes to handleError and onFailure.
package com.kakao.http;

import com.kakao.KakaoException;
import com.ning.http.client.Request;
import com.ning.http.client.Response;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.net.URI;

public class ApiRequest<T> {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Request request;
    private final ApiCallback<T> callback;
    private final Class<T> resultType;

    public ApiRequest(Request request, ApiCallback<T> callback, Class<T> resultType) {
        this.request = request;
        this.callback = callback;
        this.resultType = resultType;
    }

    /**
     * Hook for the response before a success is read; here it reports failures.
     */
    protected Void handleResponse(Response res, URI uri, int executionCount) throws IOException {
        if (!isSuccessful(res)) {
            handleError(res, res.getResponseBody());
        }
        return null;
    }

    protected boolean isSuccessful(Response res) {
        int status = res.getStatusCode();
        return status >= 200 && status < 300;
    }

    protected void handleError(Response res, String body) {
        callback.onFailure(new KakaoException("HTTP " + res.getStatusCode() + " " + body));
    }

    final void complete(Response res) {
        try {
            handleResponse(res, request.getURI(), 1);
            if (isSuccessful(res)) {
                callback.onSuccess(MAPPER.readValue(res.getResponseBody(), resultType));
            }
        } catch (IOException e) {
            callback.onFailure(new KakaoException(e));
        } finally {
            callback.onFinished();
        }
    }

    final void fail(Throwable t) {
        try {
            callback.onFailure(new KakaoException(t));
        } finally {
            callback.onFinished();
        }
    }
}
