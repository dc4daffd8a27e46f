/*
 * Holds a friends response decoded by Jackson: a status, a friend count and two KakaoUser lists,
 * app friends and all friends, with unknown JSON keys skipped.
 */
package com.kakao.album.account;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FriendsInfo {

    public int status;

    @JsonProperty("friends_count")
    public int friendsCount;

    /**
     * Left null when the response has no app_friends_info key; the same holds for friends_info
     * below.
     */
    @JsonProperty("app_friends_info")
    public List<KakaoUser> appFriends;

    @JsonProperty("friends_info")
    public List<KakaoUser> kakaoFriends;

    @Override
    public String toString() {
        return "FriendsInfo{" //
                + "status=" + status //
                + ", friendsCount=" + friendsCount //
                + ", appFriends=" + appFriends //
                + ", kakaoFriends=" + kakaoFriends //
                + "}";
    }

}
