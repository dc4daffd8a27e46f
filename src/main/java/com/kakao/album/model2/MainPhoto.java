package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The photo chosen to stand for an album (Album.mainPhoto): its id and media path.
 */
public class MainPhoto extends BaseModel {
    public static final Parcelable.Creator<MainPhoto> CREATOR = createCreator(MainPhoto.class);

    @JsonProperty("id")
    public long id;

    @JsonProperty("path")
    public String path;

    public MainPhoto() {
    }

    @Override
    public String toString() {
        return "MainPhoto { id=" + id + ", path=" + path + "}";
    }
}
