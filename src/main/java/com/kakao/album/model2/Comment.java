/*
 * Holds one comment on a photo: its author, text and creation time, and the ids of the photo and
 * album it belongs to.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class Comment extends BaseModel {
    public static final Parcelable.Creator<Comment> CREATOR = createCreator(Comment.class);

    @JsonProperty("id")
    public long id;
    @JsonProperty("user")
    public User user;
    /**
     * The JSON key comment holds the text, which is why the field shares the class name.
     */
    @JsonProperty("comment")
    public String comment;
    @JsonProperty("created")
    @JsonDeserialize
    @JsonSerialize
    public Date created;
    /**
     * Both parent ids are primitive longs, so a missing key reads as 0 rather than null.
     */
    @JsonProperty("photoId")
    public long photoId;
    @JsonProperty("albumId")
    public long albumId;

    public Comment() {
    }

    @Override
    public String toString() {
        return "Comment { user=" + user +
                ", id=" + id +
                ", photoId=" + photoId +
                ", comment=" + comment +
                ", albumId=" + albumId +
                ", created=" + created +
                "}";
    }

}
