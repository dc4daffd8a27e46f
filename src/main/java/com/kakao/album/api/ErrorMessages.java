/*
 * Turns any failure into a user-facing string from the application's resources. It starts from a
 * generic unknown-error text and replaces it according to the exception type.
 */
package com.kakao.album.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.auth.AuthorizationException;
import com.kakao.common.log.Log2;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.RestClientException;

public final class ErrorMessages {

    public static String toErrorMessage(Throwable throwable) {
        Context context = GlobalApplication.getInstance();
        // This default stays for every path that sets nothing more specific, including an
        // ApiException without a RestClientException cause and any unrelated throwable.
        String message = context.getString(R.string.error_api_unkown);

        if (throwable instanceof AuthorizationException) {
            message = GlobalApplication.getInstance().getString(R.string.error_unauthorized);
        } else if (throwable instanceof ApiMessageException) {
            message = throwable.getMessage();
        } else if (throwable instanceof ApiHttpException) {
            ApiHttpException httpException = (ApiHttpException) throwable;
            HttpStatus status = httpException.getStatus();
            // Only these three statuses expose the server's message; a 500 response, for example,
            // shows the failed-request text instead.
            if (status == HttpStatus.NOT_FOUND || status == HttpStatus.FORBIDDEN || status == HttpStatus.BAD_REQUEST) {
                message = httpException.getMessage();
            } else {
                message = GlobalApplication.getInstance().getString(R.string.error_failed_request);
            }
        } else if (throwable instanceof ApiException) {
            // A transport failure is reported as a network error only when there is no connection
            if (((ApiException) throwable).getCause() instanceof RestClientException) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                // A null NetworkInfo means there is no active network; when a connection does
                // exist, the generic unknown-error message stays.
                if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                    message = context.getString(R.string.error_network);
                }
            }
        } else {
            Log2.debug("test ==> " + throwable);
        }
        return message;
    }
}
