/*
 * Holds an access token, a refresh token and their expiry times, built from a token response map,
 * as an empty placeholder, or from a Parcel. update merges a newer token into this one, and
 * isValid checks the access token against the clock. saveTo and writeToParcel both write the same
 * four values, as strings and epoch milliseconds.
 */
package com.kakao.auth.token;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.kakao.util.KakaoUtils;
import com.kakao.util.TokenStore;

import java.util.Date;
import java.util.Map;

/**
 * 카카오 계정을 이용해 권한을 얻은 Access Token과 기타 관련된 정보를 가지는 객체.
 *
 * @category Data Object
 */
public final class AccessToken implements Parcelable {

    public static final Creator<AccessToken> CREATOR = new Creator<AccessToken>() {

        @Override
        public final AccessToken createFromParcel(final Parcel source) {
            return new AccessToken(source);
        }

        @Override
        public final AccessToken[] newArray(final int size) {
            return new AccessToken[size];
        }
    };

    /**
     * Extreme dates act as sentinels: Long.MIN_VALUE lies before any current time, so a token
     * carrying it is always expired, while Long.MAX_VALUE is never reached.
     */
    private static final Date MIN_DATE = new Date(Long.MIN_VALUE);
    private static final Date MAX_DATE = new Date(Long.MAX_VALUE);
    private static final Date NEVER_EXPIRES = MAX_DATE;
    private static final Date ALREADY_EXPIRED = MIN_DATE;

    /**
     * 이미 만료된 빈 토큰을 생성한다.
     *
     * @return AccessToken 빈 토큰
     */
    public static AccessToken createEmpty() {
        // Empty strings together with an already-expired date make both isValid and
        // hasRefreshToken return false.
        return new AccessToken("", "", ALREADY_EXPIRED, ALREADY_EXPIRED);
    }

    /**
     * Map을 파싱해 AccessToken을 생성.
     *
     * @param map API 호출의 결과로서 Map 객체
     * @return AccessToken. access_token이 없으면 null.
     */
    public static AccessToken fromMap(Map map) {
        // The casts assume access_token and refresh_token are strings and expires_in is an
        // Integer; a missing expires_in throws on unboxing.
        String accessToken = (String) map.get("access_token");
        if (accessToken == null) {
            return null;
        }

        String refreshToken = (String) map.get("refresh_token");
        int accessExpires = (Integer) map.get("expires_in");

        Date now = new Date();
        // expires_in is in seconds, and multiplying by 1000L makes the product a long, so
        // 3,000,000 seconds gives 3,000,000,000 ms instead of overflowing int; for 43199 the token
        // expires 43,199,000 ms after now.
        Date accessTokenExpiresAt = new Date(now.getTime() + (accessExpires * 1000L));
        // The response gives no refresh expiry, so the refresh token is treated as never expiring.
        Date refreshTokenExpiresAt = MAX_DATE;

        AccessToken token = new AccessToken(accessToken, refreshToken, accessTokenExpiresAt, refreshTokenExpiresAt);
        return token;
    }

    private String accessToken;
    private String refreshToken;
    private Date accessTokenExpiresAt;
    private Date refreshTokenExpiresAt;

    private AccessToken(String accessToken, String refreshToken,
                        Date accessTokenExpiresAt, Date refreshTokenExpiresAt) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.accessTokenExpiresAt = accessTokenExpiresAt;
        this.refreshTokenExpiresAt = refreshTokenExpiresAt;
    }

    public final void saveTo(TokenStore tokenStore) {
        Bundle bundle = new Bundle();
        // TokenStore receives the four values under these keys, with both expiry times as epoch
        // milliseconds.
        bundle.putString("com.kakao.token.AccessToken", accessToken);
        bundle.putString("com.kakao.token.RefreshToken", refreshToken);
        bundle.putLong("com.kakao.token.AccessToken.ExpiresAt", accessTokenExpiresAt.getTime());
        bundle.putLong("com.kakao.token.RefreshToken.ExpiresAt", refreshTokenExpiresAt.getTime());

        tokenStore.save(bundle);
    }

    /**
     * 이 AccessToken의 값을 다른 AccessToken으로부터 업데이트한다
     *
     * @param other Access Token에 복사될 다른객체
     */
    public final void update(AccessToken other) {
        // 다른 토큰에 refresh token이 포함되지 않은 경우, 이전의 refresh token을 유지한다.
        if (TextUtils.isEmpty(other.refreshToken)) {
            // When the other token has an empty refresh token, only the access token and its
            // expiry are copied, and this token keeps its own refresh token and refresh expiry.
            this.accessToken = other.accessToken;
            this.accessTokenExpiresAt = other.accessTokenExpiresAt;
        } else {
            this.accessToken = other.accessToken;
            this.refreshToken = other.refreshToken;
            this.accessTokenExpiresAt = other.accessTokenExpiresAt;
            this.refreshTokenExpiresAt = other.refreshTokenExpiresAt;
        }
    }

    /**
     * token을 가져온다
     *
     * @return access token
     */
    public final String getAccessToken() {
        return this.accessToken;
    }

    /**
     * refresh token을 가져온다
     *
     * @return refresh token
     */
    public final String getRefreshToken() {
        return this.refreshToken;
    }

    public final boolean hasRefreshToken() {
        return !KakaoUtils.isNullOrEmpty(this.refreshToken);
    }

    public final boolean isValid() {
        // Valid means a non-empty token and a current time not after the expiry, so a token whose
        // expiry equals now still counts as valid.
        return !KakaoUtils.isNullOrEmpty(this.accessToken) && new Date().after(this.accessTokenExpiresAt) == false;
    }

    public AccessToken(Parcel source) {
        // Reads in the same order writeToParcel writes: access token, refresh token, access
        // expiry, refresh expiry; changing one order without the other mixes up the fields.
        accessToken = source.readString();
        refreshToken = source.readString();
        accessTokenExpiresAt = new Date(source.readLong());
        refreshTokenExpiresAt = new Date(source.readLong());
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(accessToken);
        dest.writeString(refreshToken);
        dest.writeLong(accessTokenExpiresAt.getTime());
        dest.writeLong(refreshTokenExpiresAt.getTime());
    }

    @Override
    public final int describeContents() {
        return 0;
    }
}
