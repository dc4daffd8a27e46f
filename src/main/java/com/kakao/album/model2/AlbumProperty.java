/*
 * Holds per-album settings read from JSON: limits on members and photos, three switches for what
 * participants may do, and a photo sort key. The class declares no constructor, so Jackson uses
 * the implicit no-argument one.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Uses the same name, "albumProperties", as the JSON key under which Album holds this object.
 */
@ResourceName("albumProperties")
public class AlbumProperty extends BaseModel {
    public static final Parcelable.Creator<AlbumProperty> CREATOR = createCreator(AlbumProperty.class);

    /**
     * Plain int limits: an absent key leaves 0, and nothing in this class checks any count against
     * them.
     */
    @JsonProperty("userLimitCount")
    public int userLimitCount;
    @JsonProperty("photoLimitCount")
    public int photoLimitCount;
    @JsonProperty("allowParticipantInviteFriends")
    public boolean allowParticipantInviteFriends;
    @JsonProperty("allowParticipantAddPhotos")
    public boolean allowParticipantAddPhotos;
    @JsonProperty("allowParticipantModifyAlbumInfo")
    public boolean allowParticipantModifyAlbumInfo;
    @JsonProperty("photoSort")
    public String photoSort;

    @Override
    public String toString() {
        return "AlbumProperty { userLimitCount=" + userLimitCount +
                ", photoLimitCount=" + photoLimitCount +
                ", allowParticipantInviteFriends=" + allowParticipantInviteFriends +
                ", allowParticipantModifyAlbumInfo=" + allowParticipantModifyAlbumInfo +
                ", allowParticipantAddPhotos=" + allowParticipantAddPhotos +
                ", photoSort=" + photoSort + "}";
    }

}
