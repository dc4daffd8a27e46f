package com.kakao.auth;

import android.net.Uri;

import com.kakao.auth.token.AccessToken;

import java.io.Serializable;

/**
 * 인증 관련 Action의 결과.
 * @category Data Type
 */

public final class AuthResult implements Serializable {

    /**
     * The type decides which getters are meaningful. SUCCESS carries a url or a token, CANCEL and
     * ERROR carry a message, and PASS carries nothing.
     */
    public static enum ResultType {
        /**
         * 인증이 성공 : url 혹은 accessToken을 가진다.
         */
        SUCCESS,
        /**
         * 사용자 인증이 취소됨.
         */
        CANCEL,
        /**
         * 이 AuthHandler에서 처리할 수 없으므로 다음 AuthHandler로 넘김.
         */
        PASS,
        /**
         * 단순 오류
         */
        ERROR
    }

    private static final long serialVersionUID = -28645999975783477L;

    private final ResultType resultType;
    /**
     * 1 marks a url-kind result and 2 a token-kind result. isUrlKind and isTokenKind test these
     * exact values.
     */
    private final int kind;
    private String url;
    private AccessToken accessToken;
    private String message;

    /**
     * Fields a factory does not set stay null, so getUrl, getAccessToken and getMessage return
     * null for result types that leave them out.
     */
    private AuthResult(final int kind, final ResultType resultType) {
        this.kind = kind;
        this.resultType = resultType;
    }

    /**
     * url 타입의 인증 결과를 전달하는 객체를 만든다.
     * @param url 사용자 인증이 끝나고 서버가 redirect하고자 하는 목적지 URL
     * @return AuthResult URL로 부터 생성된 객체.
     */
    public static AuthResult successWithUrl(final String url) {
        AuthResult result = new AuthResult(1, ResultType.SUCCESS);
        result.url = url;
        return result;
    }

    /**
     * token 타입의 인증 결과를 전달하는 객체를 만든다.
     * @param accessToken 인증성공으로 생성된 accesstoken
     * @return AuthResult AceessToken으로 부터 생성된 객체.
     */
    public static AuthResult successWithToken(final AccessToken accessToken) {
        AuthResult result = new AuthResult(2, ResultType.SUCCESS);
        result.accessToken = accessToken;
        return result;
    }

    /**
     * 사용자 인증이 취소된 경우 상태를 전달하는 객체를 만든다.
     * @param message 취소하게 된 원인이나 상황 메세지
     * @return AuthResult
     */
    public static AuthResult cancel(final String message) {
        // Cancel is always url kind; no factory makes a token-kind cancel.
        AuthResult result = new AuthResult(1, ResultType.CANCEL);
        result.message = message;
        return result;
    }

    /**
     * token 타입의 인증 결과 중 실패를 나타내는 객체를 만든다.
     * @param message 실패한 원인이나 상황 메세지
     * @return AuthResult
     */
    public static AuthResult failure(final String message) {
        // Unlike error, this failure is token kind. TokenAuthHandler reports its failures with it.
        AuthResult result = new AuthResult(2, ResultType.ERROR);
        result.message = message;
        return result;
    }

    /**
     * url타입의 인증 결과 중 실패를 나타내는 객체를 만든다.
     * @param message 실패한 원인이나 상황 메세지
     * @return AuthResult
     */
    public static AuthResult error(final String message) {
        AuthResult result = new AuthResult(1, ResultType.ERROR);
        result.message = message;
        return result;
    }

    /**
     * 이 인증결과를 처리하지 않고 지나가려는 상태를 나타내는 객체를 만든다.
     * @return AuthResult
     */
    public static AuthResult pass() {
        // Pass is url kind and has no url or message.
        return new AuthResult(1, ResultType.PASS);
    }

    /**
     * 인증 취소 여부
     * @return 인증 취소되었으면 true, 아니면 false
     */
    public final boolean isCancel() {
        return resultType == ResultType.CANCEL;
    }

    /**
     * 사용자 인증 성공 여부
     * @return 인증 성공이면 true, 아니면 false
     */
    public final boolean isSuccess() {
        return resultType == ResultType.SUCCESS;
    }

    /**
     * 사용자 인증 작업과 관계 없이 지나가는 경우
     * @return 처리하지 않고 지나가면 true, 아니면 false
     */
    public final boolean isPass() {
        return resultType == ResultType.PASS;
    }

    /**
     * 사용자 인증이 반환하는 url.
     * @return 사용자 인증 결과 url. 정의되지 않았으면 null.
     */
    public final String getUrl() {
        return url;
    }

    /**
     * 사용자 인증 결과를 URI 객체로 반환한다. 이 결과를 이용하면 Query String을 파싱하기 용이하다.
     * @return 사용자 인증 결과의 URI 객체. 결과 값의 url이 정의되지 않으면 null.
     */
    public final Uri getUri() {
        // Parses again on every call. A null url gives null, not an empty Uri.
        return url == null ? null : Uri.parse(url);
    }

    /**
     * 사용자 인증이 반환하는 accesstoken.
     * @return 인증 성공으로 생성된 AccessToken.
     */
    public final AccessToken getAccessToken() {
        return accessToken;
    }

    public final String getMessage() {
        return message;
    }

    public final boolean isUrlKind() {
        return kind == 1;
    }

    public final boolean isTokenKind() {
        return kind == 2;
    }
}
