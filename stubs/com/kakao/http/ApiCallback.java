// Stand-in for the Kakao auth SDK's com.kakao.http.ApiCallback, which no registry serves:
// receives the result of one API request on the main thread.
package com.kakao.http;

import com.kakao.KakaoException;

public abstract class ApiCallback<T> {

    /** Called after onSuccess or onFailure. */
    protected abstract void onFinished();

    protected abstract void onFailure(KakaoException e);

    protected abstract void onSuccess(T result);
}
