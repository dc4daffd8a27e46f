/*
 * Wraps a single user read from the "user" key; it travels in parcels as JSON text through
 * BaseModel.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One user who liked a photo (/photos/{id}/likes).
 */
public class LikeUser extends BaseModel {
    public static final Parcelable.Creator<LikeUser> CREATOR = createCreator(LikeUser.class);

    @JsonProperty("user")
    public User user;

    public LikeUser() {
    }

    @Override
    public String toString() {
        return "LikeUser { user=" + user + "}";
    }
}
