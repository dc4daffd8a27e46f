/*
 * Pairs a User with an album count, read from the JSON keys user and albumCount.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class ByUser extends BaseModel {
    public static final Parcelable.Creator<ByUser> CREATOR = createCreator(ByUser.class);
    
    @JsonProperty("user")
    public User user;
    /**
     * Reads as 0 when the key is missing.
     */
    @JsonProperty("albumCount")
    public int albumCount;

    public ByUser() {
    }

    @Override
    public String toString() {
        return "ByUser { user=" + user +
                ", albumCount=" + albumCount + "}";
    }

}
