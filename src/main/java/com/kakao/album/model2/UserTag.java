/*
 * Holds a per-user tag entry with type, code, count and image map. Entries match each other by
 * tagCode, and fromTag builds one from a TagDefinition.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import com.google.common.base.Predicate;

import org.codehaus.jackson.annotate.JsonProperty;

public class UserTag extends BaseModel implements Predicate {
    public static final Parcelable.Creator<UserTag> CREATOR = createCreator(UserTag.class);

    @JsonProperty("tagType")
    public String tagType;

    @JsonProperty("tagCode")
    public String tagCode;

    @JsonProperty("count")
    public int count;

    @JsonProperty("imageMap")
    public TagImageMap imageMap;

    public UserTag() {
    }

    /**
     * Copies the type, the code and the imageMap reference from the definition, so both objects
     * share one TagImageMap; count stays 0.
     */
    private UserTag(TagDefinition tagDef) {
        this.tagCode = tagDef.tagCode;
        this.tagType = tagDef.tagType;
        this.imageMap = tagDef.imageMap;
    }

    public static UserTag fromTag(TagDefinition tagDef) {
        return new UserTag(tagDef);
    }

    @Override
    public boolean apply(Object object) {
        UserTag tag = (UserTag) object;
        return this.tagCode.equals(tag.tagCode);
    }

    @Override
    public String toString() {
        return "UserTag { tagType=" + this.tagType +
                ", tagCode=" + this.tagCode +
                ", count=" + this.count +
                ", imageMap=" + this.imageMap + "}";
    }

}
