/*
 * Holds tag metadata from JSON: type, code, image map, display order and timestamps. Tags match
 * each other by tagCode and sort by tagOrder. UserTag.fromTag copies the code, type and image map
 * from one of these.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import com.google.common.base.Predicate;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * 태그의 메타정보를 담고 있는 모델 클래스
 */
public class TagDefinition extends BaseModel implements Predicate, Comparable {
    public static final Parcelable.Creator<TagDefinition> CREATOR = createCreator(TagDefinition.class);
    @JsonProperty("tagType")
    public String tagType;
    @JsonProperty("tagCode")
    public String tagCode;
    @JsonProperty("imageMap")
    public TagImageMap imageMap;
    @JsonProperty("tagOrder")
    public int tagOrder;
    @JsonProperty("created")
    @JsonDeserialize
    @JsonSerialize
    public Date created;
    @JsonProperty("updated")
    @JsonDeserialize
    @JsonSerialize
    public Date updated;

    public TagDefinition() {
    }

    @Override
    public boolean apply(Object object) {
        TagDefinition tag = (TagDefinition) object;
        return this.tagCode.equals(tag.tagCode);
    }

    @Override
    public int compareTo(Object another) {
        TagDefinition tag = (TagDefinition) another;
        return Integer.valueOf(this.tagOrder).compareTo(tag.tagOrder);
    }

    @Override
    public String toString() {
        return "TagDefinition { tagType=" + this.tagType +
                ", tagCode=" + this.tagCode +
                ", imageMap=" + this.imageMap +
                ", tagOrder" + this.tagOrder+
                ", created=" + this.created +
                ", updated=" + this.updated + "}";
    }
}
