/*
 * Models one shared album as exchanged in JSON: owner and member users, photos, location ranges,
 * counters and timestamps, plus its box, main photo and user tags. The class carries the resource
 * name "albums". Its Guava Predicate implementation matches albums by id, so a stub from withId
 * can pick the matching entry out of a list. The somethingNew and lastSeenTime fields are marked
 * JsonIgnore, so they are only ever set inside the app and are never read from or written to JSON.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import com.google.common.base.Predicate;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * ResourceName is retained at runtime, so code that reads this annotation by reflection sees
 * "albums".
 */
@ResourceName("albums")
public class Album extends BaseModel implements Predicate {
    public static final Parcelable.Creator<Album> CREATOR = createCreator(Album.class);

    /**
     * The JSON key is albumProperties, the same string as AlbumProperty's ResourceName, while the
     * field itself is named properties.
     */
    @JsonProperty("albumProperties")
    public AlbumProperty properties;
    @JsonProperty("id")
    public long id;
    @JsonProperty("user")
    public User user;
    @JsonProperty("title")
    public String title;
    @JsonProperty("date")
    public String date;
    @JsonProperty("locations")
    public String locations;
    @JsonProperty("areas")
    public String areas;
    @JsonProperty("photoCount")
    public int photoCount;
    @JsonProperty("updated")
    @JsonDeserialize
    @JsonSerialize
    public Date updated;
    @JsonProperty("created")
    @JsonDeserialize
    @JsonSerialize
    public Date created;
    @JsonProperty("userCount")
    public int userCount;
    @JsonProperty("users")
    public List<User> users;
    @JsonProperty("invitedUserIds")
    public List<Long> invitedUserIds;
    @JsonProperty("photos")
    public List<Photo> photos;
    @JsonProperty("ranges")
    public List<Range> ranges;
    @JsonProperty("suggestInvite")
    public boolean suggestInvite;
    @JsonProperty("suggestPhoto")
    public boolean suggestPhoto;
    @JsonProperty("userType")
    public String userType;
    @JsonProperty("createType")
    public String createType;
    @JsonProperty("dates")
    public List<String> dates;
    @JsonProperty("albumCommentCount")
    public int albumCommentCount;
    @JsonProperty("photoCommentCount")
    public int photoCommentCount;
    @JsonProperty("inviteKey")
    public String inviteKey;
    @JsonProperty("photoUpdated")
    @JsonDeserialize
    @JsonSerialize
    public Date photoUpdated;
    @JsonProperty("commentUpdated")
    @JsonDeserialize
    @JsonSerialize
    public Date commentUpdated;
    /**
     * User ids of the last commenter and the last photo uploader; a missing key leaves 0 because
     * the fields are primitive longs.
     */
    @JsonProperty("lastCommentUserId")
    public long lastCommentUserId;
    @JsonProperty("lastPhotoUserId")
    public long lastPhotoUserId;

    /**
     * Excluded from JSON, so it stays false after deserializing until app code sets it.
     */
    @JsonIgnore
    public boolean somethingNew;
    @JsonIgnore
    public long lastSeenTime;
    @JsonProperty("favorite")
    public boolean favorite;
    @JsonProperty("albumBox")
    public AlbumBox albumBox;
    @JsonProperty("mainPhoto")
    public MainPhoto mainPhoto;
    @JsonProperty("userTags")
    public List<UserTag> userTags;


    /**
     * Builds an album that carries only the id, with every other field at its default; for
     * example, Album.withId(7).apply(x) is true exactly when x.id is 7.
     */
    public static Album withId(long id) {
        Album album = new Album();
        album.id = id;
        return album;
    }

    public Album() {
    }

    @Override
    public boolean apply(Object object) {
        Album album = (Album) object;
        return id == album.id;
    }

    @Override
    public String toString() {

        return "Album { " +
                "albumProperties=" + properties +
                ", id=" + id +
                ", user=" + user +
                ", title=" + title +
                ", date=" + date +
                ", dates=" + dates +
                ", suggestInvite=" + suggestInvite +
                ", suggestPhoto=" + suggestPhoto +
                ", locations=" + locations +
                ", areas=" + areas +
                ", photoCount=" + photoCount +
                ", updated=" + updated +
                ", created=" + created +
                ", userCount=" + userCount +
                ", users=" + users +
                ", photos=" + photos +
                ", userType=" + userType +
                ", createType=" + createType +
                ", albumCommentCount=" + albumCommentCount +
                ", photoCommentCount=" + photoCommentCount +
                ", inviteKey=" + inviteKey +
                ", photoUpdated=" + photoUpdated +
                ", commentUpdated=" + commentUpdated +
                ", lastCommentUserId=" + lastCommentUserId +
                ", lastPhotoUserId=" + lastPhotoUserId +
                ", isSomethingNew=" + somethingNew +
                ", lastSeenTime=" + lastSeenTime +
                ", invitedUserIds=" + invitedUserIds +
                ", ranges=" + ranges +
                ", invitedUserIds=" + invitedUserIds +
                ", favorite=" + favorite +
                ", albumBox=" + albumBox +
                ", mainPhoto=" + mainPhoto +
                ", userTags=" + userTags + "}";
    }

}
