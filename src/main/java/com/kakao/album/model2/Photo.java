/*
 * Models one album photo as exchanged in JSON: file name and checksum, device and path, timestamp
 * and coordinates, and uploader. It also carries comments and likes with their counts, the image
 * size, a caption, and flags for the current user's own and new activity. The class carries the
 * resource name "photos" and implements Guava's Predicate, so one photo can pick the entry with
 * the same id out of a collection.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import com.google.common.base.Predicate;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@ResourceName("photos")
public class Photo extends BaseModel implements Predicate {
    public static final Parcelable.Creator<Photo> CREATOR = createCreator(Photo.class);

    @JsonProperty("id")
    public long id;
    @JsonProperty("albumId")
    public long albumId;
    @JsonProperty("filename")
    public String filename;
    @JsonProperty("checksum")
    public String checksum;
    @JsonProperty("deviceUuid")
    public String deviceUuid;
    @JsonProperty("path")
    public String path;
    /**
     * timestamp and coord are kept as raw strings; nothing here parses them.
     */
    @JsonProperty("timestamp")
    public String timestamp;
    @JsonProperty("coord")
    public String coord;
    @JsonProperty("user")
    public User user;
    /**
     * comments and likes hold the items sent with the photo, while commentCount and likeCount are
     * separate JSON values, so the counts need not equal the list sizes.
     */
    @JsonProperty("comments")
    public List<Comment> comments;
    @JsonProperty("likes")
    public List<LikeUser> likes;
    @JsonProperty("updated")
    @JsonDeserialize
    @JsonSerialize
    public Date updated;
    @JsonProperty("created")
    @JsonDeserialize
    @JsonSerialize
    public Date created;
    @JsonProperty("myComment")
    public boolean myComment;
    @JsonProperty("myLike")
    public boolean myLike;
    /**
     * Marked Deprecated but still mapped from the newPhoto key and printed by toString, so it
     * keeps being filled whenever the JSON contains that key.
     */
    @JsonProperty("newPhoto")
    @Deprecated
    public boolean newPhoto;
    @JsonProperty("newLike")
    public boolean newLike;
    @JsonProperty("newComment")
    public boolean newComment;
    @JsonProperty("commentCount")
    public int commentCount;
    @JsonProperty("likeCount")
    public int likeCount;
    @JsonProperty("width")
    public int width;
    @JsonProperty("height")
    public int height;
    @JsonProperty("caption")
    public String caption;

    public Photo() {
    }

    @Override
    public boolean apply(Object object) {
        Photo photo1 = (Photo) object;
        return id == photo1.id;
    }

    @Override
    public String toString() {
        return "Photo {" +
                "id=" + id +
                ", albumId=" + albumId +
                ", filename=" + filename +
                ", checksum=" + checksum +
                ", deviceUuid=" + deviceUuid +
                ", path=" + path +
                ", timestamp=" + timestamp +
                ", coord=" + coord +
                ", comments=" + comments +
                ", likes=" + likes +
                ", updated=" + updated +
                ", created=" + created +
                ", myComment=" + myComment +
                ", myLike=" + myLike +
                ", newPhoto=" + newPhoto +
                ", newLike=" + newLike +
                ", newComment=" + newComment +
                ", commentCount=" + commentCount +
                ", likeCount=" + likeCount +
                ", width=" + width +
                ", height=" + height +
                ", created=" + created +
                ", caption=" + caption +
                ", user=" + user + "}";

    }
}
