package com.kakao.album.api;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * A custom request factory allows to send <b>DELETE</b> request with a body.
 */
public final class CustomRequestFactory extends HttpComponentsClientHttpRequestFactory {

    /**
     * The type for DELETE method with a body, based on HttpPost so that
     * the request can carry an entity.
     */
    public static final class HttpDeleteWithBody extends HttpPost {
        /**
         * Instantiates a new Http delete with body.
         */
        public HttpDeleteWithBody() {
            super();
        }

        /**
         * Instantiates a new Http delete with body.
         *
         * @param uri the uri
         */
        public HttpDeleteWithBody(final URI uri) {
            super();
            setURI(uri);
        }

        @Override
        public final String getMethod() {
            return "DELETE";
        }
    }

    @Override
    protected final HttpUriRequest createHttpRequest(HttpMethod httpMethod, URI uri) {
        switch (httpMethod) {
            case GET:
                return new HttpGet(uri);
            case HEAD:
                return new HttpHead(uri);
            case POST:
                return new HttpPost(uri);
            case PUT:
                return new HttpPut(uri);
            case OPTIONS:
                return new HttpOptions(uri);
            case DELETE:
                return new HttpDeleteWithBody(uri);
            case TRACE:
                return new HttpTrace(uri);
            default:
                throw new IllegalArgumentException("Invalid HTTP method: " + httpMethod);
        }
    }
}
