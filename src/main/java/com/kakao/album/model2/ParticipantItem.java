/*
 * JSON model of one participant entry. The user, app flag and hashed Kakao Talk id are read by
 * Jackson and carried through parcels as JSON.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One entry of an album's member, invited or suggested list (Participant).
 */
public class ParticipantItem extends BaseModel {
    public static final Parcelable.Creator<ParticipantItem> CREATOR = createCreator(ParticipantItem.class);

    @JsonProperty("user")
    public User user;

    /**
     * Primitive, so a missing "appUser" key reads as false.
     */
    @JsonProperty("appUser")
    public boolean appUser;

    /**
     * Kept as the server sends it; nothing here hashes or compares it.
     */
    @JsonProperty("hashedTalkUserId")
    public String hashedTalkUserId;

    public ParticipantItem() {
    }

    @Override
    public String toString() {
        return "ParticipantItem { user=" + user +
                ", appUser=" + appUser +
                ", hashedTalkUserId=" + hashedTalkUserId + "}";
    }
}
