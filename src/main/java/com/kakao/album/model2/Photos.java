/*
 * Wraps a list of Photo objects under the JSON key photos, with the same resource name as Photo.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@ResourceName("photos")
public class Photos extends BaseModel {
    public static final Parcelable.Creator<Photos> CREATOR = createCreator(Photos.class);

    @JsonProperty("photos")
    public List<Photo> photos;

    public Photos() {
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show
     * through this object.
     */
    public static Photos fromList(List<Photo> photos) {
        return new Photos(photos);
    }

    private Photos(List<Photo> photos) {
        this.photos = photos;
    }

    @Override
    public String toString() {
        return "Photos {" +
                "photos=" + photos + "}";
    }


}
