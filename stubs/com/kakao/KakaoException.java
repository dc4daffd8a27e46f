// Stand-in for the Kakao auth SDK's com.kakao.KakaoException, which no registry serves:
// the error an API request hands to ApiCallback.onFailure.
package com.kakao;

public class KakaoException extends Exception {

    private static final long serialVersionUID = 1L;

    public KakaoException(String message) {
        super(message);
    }

    public KakaoException(Throwable cause) {
        super(cause);
    }
}
