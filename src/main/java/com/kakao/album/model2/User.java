/*
 * Describes a user as sent in JSON: id, nickname, profile and full profile image URLs, and service
 * user id and type. fromInfo builds the same shape from the locally stored DataLocalUser, so the
 * local user can go anywhere other User objects are used.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import com.kakao.album.prefs.DataLocalUser;

import org.codehaus.jackson.annotate.JsonProperty;

public class User extends BaseModel {
    public static final Parcelable.Creator<User> CREATOR = createCreator(User.class);

    @JsonProperty("id")
    public long id;
    @JsonProperty("nickname")
    public String nickname;
    /**
     * The JSON keys for the image URLs are snake_case while the fields are camelCase.
     */
    @JsonProperty("profile_image_url")
    public String profileImageUrl;
    @JsonProperty("full_profile_image_url")
    public String fullProfileImageUrl;
    @JsonProperty("service_user_id")
    public String serviceUserId;
    @JsonProperty("service_user_type")
    public String serviceUserType;

    public User() {
    }

    /**
     * Copies six values through DataLocalUser getters; a null localUser throws
     * NullPointerException at the first call.
     */
    private User(DataLocalUser localUser) {
        this.id = localUser.getUserId();
        this.nickname = localUser.getNickname();
        this.profileImageUrl = localUser.getProfileImageUrl();
        this.fullProfileImageUrl = localUser.getFullProfileImageUrl();
        this.serviceUserId = localUser.getServiceUserId();
        this.serviceUserType = localUser.getServiceUserType();
    }

    public static User fromInfo(DataLocalUser localUser) {
        return new User(localUser);
    }

    @Override
    public String toString() {
        return "User { id=" + id +
                ", nickname=" + nickname +
                ", profileImageUrl=" + profileImageUrl +
                ", fullProfileImageUrl=" + fullProfileImageUrl +
                ", serviceUserId=" + serviceUserId +
                ", serviceUserType=" + serviceUserType +
                ", }";
    }
}
