package com.kakao.auth.code;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.kakao.util.KakaoUtils;

/**
 * 카카오 권한 얻기 과정 중 exchange를 통해 얻는 AccessToken을 만드는데 필요한 정보를 가지는 객체.
 * @category Data Object
 */
public final class AuthCode implements Parcelable {
    /**
     * Must read back the single string that writeToParcel writes.
     */
    public static final Creator<AuthCode> CREATOR = new Creator<AuthCode>() {

        @Override
        public AuthCode createFromParcel(final Parcel source) {
            return new AuthCode(source.readString());
        }

        @Override
        public AuthCode[] newArray(final int size) {
            return new AuthCode[size];
        }
    };

    /**
     * 빈 AuthCode를 생성한다
     *
     * @return AuthCode 빈 AuthCode
     */
    public static AuthCode empty() {
        return new AuthCode("");
    }

    /**
     * AccessToken을 얻는데 사용될 AuthCode를 생성한다.
     *
     * @param uri 서버로 부터 리디렉션된 URL중 Authorization Code를 얻기 위한 URL
     * @return AuthCode code 파라미터가 없으면 빈 AuthCode
     */
    public static AuthCode fromUri(Uri uri) {
        // A missing or empty code parameter yields the empty AuthCode, so callers test hasCode
        // instead of checking for null.
        String authCode = uri.getQueryParameter("code");
        if (KakaoUtils.isNullOrEmpty(authCode))
            return empty();
        else
            return new AuthCode(authCode);
    }

    private final String code;

    private AuthCode(String code) {
        this.code = code;
    }

    /**
     * Authorization Code를 가져온다.
     * Authorization Code를 이용해 AccessToken을 발급할 때 사용된다.
     *
     * @return code Authorization Code를 반환한다.
     */
    public final String getCode() {
        return code;
    }

    public final boolean hasCode() {
        // False for both a null and an empty code.
        return !KakaoUtils.isNullOrEmpty(code);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(code);
    }
}
