/*
 * Represents a user decoded from the Kakao API JSON, or built from a User profile through
 * fromProfile, and is parcelable through the creator helper. Identity rests on userId alone:
 * equals, hashCode and the sameUserId predicate all compare it, while sorting goes by nickname.
 */
package com.kakao.album.account;

import android.os.Parcelable;

import com.google.common.base.Predicate;
import com.kakao.album.model2.BaseModel;
import com.kakao.album.model2.User;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * api response model representing user information
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KakaoUser extends BaseModel implements Comparable {

    /**
     * Parcelable creator produced by createCreator for this class.
     */
    public static final Parcelable.Creator<KakaoUser> CREATOR = createCreator(KakaoUser.class);

    /**
     * Stays -1 when the JSON has no status key, which fetchUser logs as a failure.
     */
    @JsonProperty("status")
    public int status = -1;

    @JsonProperty("user_id")
    public long userId;

    @JsonProperty("nickname")
    public String nickname;

    @JsonProperty("friend_nickname")
    public String friendNickname;

    @JsonProperty("hashed_talk_user_id")
    public String hashedTalkUserId;

    @JsonProperty("profile_image_url")
    public String profileImageUrl;

    @JsonProperty("supported_device")
    public boolean supportedDevice;

    @JsonProperty("message_blocked")
    public boolean messageBlocked;

    @JsonProperty("status_message")
    public String statusMessage;

    /**
     * Sorts by nickname in String's natural, case-sensitive order; the argument is cast, so a
     * non-KakaoUser argument throws ClassCastException.
     */
    public int compareTo(Object another) {
        KakaoUser anotherUser = (KakaoUser)another;
        return nickname.compareTo(anotherUser.nickname);
    }

    /**
     * Returns a Guava predicate matching any KakaoUser whose userId equals that of the captured
     * user.
     */
    public static Predicate<KakaoUser> sameUserId(final KakaoUser user) {
        return new Predicate<KakaoUser>() {
            @Override
            public boolean apply(KakaoUser input) {
                return input.userId == user.userId;
            }
        };
    }

    /**
     * Copies the profile nickname into both nickname fields, sets an empty hashed talk id, and
     * leaves status at -1 and both flags false.
     */
    public static KakaoUser fromProfile(User profile) {
        KakaoUser kakaoUser = new KakaoUser();
        kakaoUser.profileImageUrl = profile.profileImageUrl;
        kakaoUser.nickname = profile.nickname;
        kakaoUser.userId = Long.valueOf(profile.serviceUserId);
        kakaoUser.friendNickname = profile.nickname;
        kakaoUser.hashedTalkUserId = "";
        return kakaoUser;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KakaoUser)) return false;

        KakaoUser kakaoUser = (KakaoUser)o;

        if (userId != kakaoUser.userId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones; userId 2^32 + 5 gives (2^32 + 5) ^ 1 = 2^32 +
        // 4, and the int cast keeps 4.
        return (int)(userId ^ (userId >>> 32));
    }

    @Override
    public String toString() {
        return "KakaoUser{" //
                + "serviceUserId=" + userId //
                + ", nickname='" + nickname + '\'' //
                + ", freindNickname='" + friendNickname + '\'' //
                + ", hashedTalkUserId='" + hashedTalkUserId + '\'' //
                + ", profileImageUrl='" + profileImageUrl + '\'' //
                + ", supportedDevice=" + supportedDevice //
                + ", messageBlocked=" + messageBlocked //
                + ", status=" + status //
                + ", status_message" + statusMessage //
                + "}";
    }

}
