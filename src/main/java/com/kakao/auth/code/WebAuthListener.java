package com.kakao.auth.code;

import com.kakao.exception.AuthException;

/**
 * 사용자 인증의 결과를 담는 인터페이스
 */
public interface WebAuthListener {

    /**
     * 코드 받기 과정의 결과를 나타낸다.
     * @param url 코드 받기 후 서버로부터 리디렉션 되는 url.
     * @param error 코드 받기 결과 오류가 있는 경우 원인이된 객체
     */
    void onResult(String url, AuthException error);
}
