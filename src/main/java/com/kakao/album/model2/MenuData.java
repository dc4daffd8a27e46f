package com.kakao.album.model2;

import android.os.Parcelable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Side menu contents (AppConfig.mainUrl): album boxes, albums by user, stamps and the summary
 * counts.
 */
public class MenuData extends BaseModel {
    public static final Parcelable.Creator<MenuData> CREATOR = createCreator(MenuData.class);

    @JsonProperty("albumBoxes")
    public List<AlbumBox> albumBoxes;

    @JsonProperty("byUsers")
    public List<ByUser> byUsers;

    @JsonProperty("userTags")
    public List<UserTag> userTags;

    @JsonProperty("summary")
    public Summary summary;

    public MenuData() {
    }

    /**
     * favoriteCount is the number of favorite albums; index is the count of new notices.
     */
    public static class Summary extends BaseModel {
        @JsonProperty("favoriteCount")
        public int favoriteCount;

        @JsonProperty("index")
        public int index;

        public Summary() {
        }

        @Override
        public String toString() {
            return "Summary { favoriteCount=" + favoriteCount + ", index=" + index + "}";
        }
    }

    @Override
    public String toString() {
        return "MenuData { albumBoxes=" + albumBoxes +
                ", byUsers=" + byUsers +
                ", userTags=" + userTags +
                ", summary=" + summary + "}";
    }
}
