package com.kakao.album.model2;

import android.os.Parcelable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The album's comments as the server returns them after a new comment, with the total count.
 */
public class CommentList extends BaseModel {
    public static final Parcelable.Creator<CommentList> CREATOR = createCreator(CommentList.class);

    @JsonProperty("totalCount")
    public int totalCount;

    @JsonProperty("comments")
    public List<Comment> comments;

    public CommentList() {
    }

    @Override
    public String toString() {
        return "CommentList { totalCount=" + totalCount + ", comments=" + comments + "}";
    }
}
