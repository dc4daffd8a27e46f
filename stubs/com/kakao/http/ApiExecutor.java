// Stand-in for the Kakao auth SDK's com.kakao.http.ApiExecutor, which no registry serves:
// sends a request with ApiRequests.HTTP_CLIENT and hands the response (or the failure) to its
// ApiRequest on the main thread.
package com.kakao.http;

import android.os.Handler;
import android.os.Looper;

import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.Response;

import java.io.IOException;

public final class ApiExecutor {

    private ApiExecutor() {
    }

    public static void execute(final ApiRequests requests) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            ApiRequests.HTTP_CLIENT.executeRequest(requests.request, new AsyncCompletionHandler<Void>() {
                @Override
                public Void onCompleted(final Response response) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            requests.handler.complete(response);
                        }
                    });
                    return null;
                }

                @Override
                public void onThrowable(final Throwable t) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            requests.handler.fail(t);
                        }
                    });
                }
            });
        } catch (IOException e) {
            requests.handler.fail(e);
        }
    }
}
