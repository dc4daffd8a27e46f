/*
 * Carries an album list response split into new, updated and full album lists, plus counts of new
 * invites and new notices.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class AlbumSet extends BaseModel {
    public static final Parcelable.Creator<AlbumSet> CREATOR = createCreator(AlbumSet.class);

    /**
     * Each list stays null when the JSON omits its key, so readers must check for null before
     * iterating.
     */
    @JsonProperty("newAlbum")
    public List<Album> newAlbum;
    @JsonProperty("updatedAlbum")
    public List<Album> updatedAlbum;
    @JsonProperty("albums")
    public List<Album> albums;
    @JsonProperty("newInviteCount")
    public int newInviteCount;
    @JsonProperty("newNoticeCount")
    public int newNoticeCount;

    public AlbumSet() {
    }

    @Override
    public String toString() {
        return "AlbumSet { newAlbum=" + newAlbum +
                ", updatedAlbum=" + updatedAlbum +
                ", albums=" + albums +
                ", newNoticeCount=" + newNoticeCount +
                ", newInviteCount=" + newInviteCount + "}";
    }

}
