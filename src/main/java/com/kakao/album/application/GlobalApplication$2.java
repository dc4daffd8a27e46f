package com.kakao.album.application;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

final class GlobalApplication$2 implements ClientHttpRequestInterceptor {

    final GlobalApplication application;

    GlobalApplication$2(GlobalApplication application) {
        this.application = application;
    }

    @Override
    public final ClientHttpResponse intercept(HttpRequest request, byte[] body,
                                              ClientHttpRequestExecution execution) throws IOException {
        // Sets Host to the URI host without its port. add() appends, so a Host value already on
        // the request would remain alongside this one.
        request.getHeaders().add("Host", request.getURI().getHost());
        return execution.execute(request, body);
    }
}
