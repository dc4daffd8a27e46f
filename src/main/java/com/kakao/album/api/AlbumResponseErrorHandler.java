/*
 * Turns HTTP error responses from RestTemplate into the app's exceptions. Server errors parse the
 * body as an ErrorResponse and throw ApiMessageException. Client errors are split by status into
 * ApiHttpException or AuthorizationException, and a 401 also clears the stored local user when the
 * server names a reason. Anything else is logged and handed to Spring's default handling.
 * User-facing messages come from the application's string resources, and bodies are logged only
 * outside release builds.
 */
package com.kakao.album.api;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.auth.AuthorizationException;
import com.kakao.album.model2.ErrorResponse;
import com.kakao.album.util.JsonUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * Process response error.
 */
public final class AlbumResponseErrorHandler extends DefaultResponseErrorHandler {

    private final Logger log = Logger.getLogger("AlbumResponseErrorHandler");

    @Override
    public final void handleError(final ClientHttpResponse response) throws IOException {
        HttpStatus statusCode = response.getStatusCode();

        // AGS 서버와 API 전송 과정에서 문제가 발생할 경우
        if (statusCode.series().equals(HttpStatus.Series.SERVER_ERROR)) {
            // readBody closes the response, so the body is read only this once.
            final String msgBody = readBody(response);
            try {
                final ErrorResponse errInfo = JsonUtils.readValue(msgBody, ErrorResponse.class);
                // Integer division sets codes -200 to -299 apart: -202 / 100 is -2 and falls
                // through to the generic message, while -103 / 100 is -1 and is thrown with the
                // parsed info. This throw is not caught by the JsonReadException handler below.
                if (errInfo.code / 100 != -2) {
                    throw new ApiMessageException(errInfo, statusCode);
                }
            } catch (JsonUtils.JsonReadException e) {
                if (!AppConfig.buildType.equals(AppConfig.BuildType.Release)) {
                    Log2.error(log, "json message : \n " + msgBody, e);
                }
            }

            // Reached when the body is not valid JSON or its code is in the -2xx range.
            final String msg = GlobalApplication.getInstance().getString(R.string.error_unknown);
            throw new ApiMessageException(msg, statusCode);
        }

        // HTTP Client error
        if (statusCode.series().equals(HttpStatus.Series.CLIENT_ERROR)) {
            switch (statusCode) {
                case BAD_REQUEST:
                case NOT_FOUND:
                case FORBIDDEN: {
                    final String errorBody;
                    // 에러 메시지 출력
                    errorBody = readBody(response);
                    final ErrorResponse errInfo;
                    try {
                        errInfo = JsonUtils.readValue(errorBody, ErrorResponse.class);
                    } catch (JsonUtils.JsonReadException e) {
                        // A body that does not parse as an ErrorResponse gives a generic
                        // failed-request message instead of the server's details.
                        final String msg = GlobalApplication.getInstance().getString(R.string.error_failed_request);
                        throw new ApiHttpException(msg, statusCode);
                    }
                    if (!AppConfig.buildType.equals(AppConfig.BuildType.Release)) {
                        Log2.info(log, "status:%s \n body:\n%s", response.getStatusText(), errorBody);
                    }

                    // 만료된 이전의 access_token 값이 있을 경우
                    if ("invalid_grant".equals(errInfo.error)) {
                        final String msg = GlobalApplication.getInstance().getString(R.string.error_unauthorized);
                        throw new AuthorizationException(msg, errInfo);
                    }

                    throw new ApiHttpException(errInfo, statusCode);
                }
                case UNAUTHORIZED: {
                    String authHeader = response.getHeaders().getFirst("WWW-Authenticate");
                    if (authHeader != null) {
                        // Takes the trimmed text after the last "=" in the header; for example
                        // "error=invalid%5Ftoken" decodes to "invalid_token". The local user is
                        // cleared only when the header is present.
                        String key = StringUtils.substringAfterLast(authHeader, "=").trim();
                        try {
                            Log2.error(log, "401 error value=" + key);
                            final String errorCode = URLDecoder.decode(key, Charsets.UTF_8.name());
                            GlobalApplication.getInstance().getLocalUser().clear(false);
                            Log2.error(log, errorCode);
                        } catch (UnsupportedEncodingException e) {

                        }
                    }

                    // Thrown for every 401, whether or not the header was present.
                    final String msg = GlobalApplication.getInstance().getString(R.string.error_unauthorized);
                    throw new AuthorizationException(msg, statusCode);
                }
                default: {
                    logResponse(response);
                    final String msg = GlobalApplication.getInstance().getString(R.string.error_failed_request);
                    throw new ApiHttpException(msg, statusCode);
                }
            }
        }

        // Statuses outside the 4xx and 5xx series are logged and passed to the default handler.
        logResponse(response);
        super.handleError(response);
    }

    private void logResponse(final ClientHttpResponse response) throws IOException {
        if (!AppConfig.buildType.equals(AppConfig.BuildType.Release)) {
            Log2.info(log, "status:%s \n body:\n%s", response.getStatusText(), readBody(response));
        }
    }

    /**
     * Closes the response after reading, so each response should go through here at most once.
     */
    private static String readBody(final ClientHttpResponse response) throws IOException {
        InputStreamReader streamReader = new InputStreamReader(response.getBody(), Charsets.UTF_8);
        String contents = CharStreams.toString(streamReader);
        response.close();
        return contents;
    }
}
