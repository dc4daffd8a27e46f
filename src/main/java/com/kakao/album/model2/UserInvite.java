/*
 * Records an album invitation: the User involved, plus the album id and album title.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class UserInvite extends BaseModel {
    public static final Parcelable.Creator<UserInvite> CREATOR = createCreator(UserInvite.class);
    @JsonProperty("user")
    public User user;

    /**
     * A primitive long, so an absent key reads as 0.
     */
    @JsonProperty("albumId")
    public long albumId;

    @JsonProperty("title")
    public String title;

    public UserInvite() {
    }

    @Override
    public String toString() {
        return "UserInvite {" +
                "user=" + user +
                ", albumId=" + albumId +
                ", title=" + title + "}";
    }

}
