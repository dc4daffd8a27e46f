/*
 * Models a named, coloured box that holds albums, with a count and a display order. Boxes match
 * each other by id and sort by boxOrder.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import com.google.common.base.Predicate;

import org.codehaus.jackson.annotate.JsonProperty;

public class AlbumBox extends BaseModel implements Predicate, Comparable {
    public static final Parcelable.Creator<AlbumBox> CREATOR = createCreator(AlbumBox.class);

    @JsonProperty("id")
    public long id;

    @JsonProperty("boxName")
    public String boxName;

    @JsonProperty("boxColor")
    public String boxColor;

    @JsonProperty("boxCount")
    public int boxCount;

    @JsonProperty("boxOrder")
    public int boxOrder;

    public AlbumBox() {
    }

    @Override
    public boolean apply(Object object) {
        AlbumBox box = (AlbumBox) object;
        return this.id == box.id;
    }

    @Override
    public int compareTo(Object another) {
        AlbumBox box = (AlbumBox) another;
        if (this.boxOrder == box.boxOrder) return 0;
        else return (this.boxOrder > box.boxOrder) ? 1 : -1;
    }

    @Override
    public String toString() {
        return "AlbumBox { id=" + this.id +
                ", boxName=" + this.boxName +
                ", boxColor=" + this.boxColor +
                ", boxCount=" + this.boxCount +
                ", boxOrder=" + this.boxOrder +
                "}";
    }
}
