// Stand-in for the Kakao SDK's com.kakao.KakaoLinkException, which no registry serves:
// the checked error of building or sending a KakaoLink message.
package com.kakao;

public class KakaoLinkException extends Exception {

    private static final long serialVersionUID = 1L;

    public KakaoLinkException(String message) {
        super(message);
    }

    public KakaoLinkException(String message, Throwable cause) {
        super(message, cause);
    }
}
