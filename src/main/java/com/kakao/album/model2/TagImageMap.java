/*
 * Holds three image strings for a tag under the JSON keys sidebar, albumList and gnb;
 * TagDefinition and UserTag each point to one of these.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 태그의 이미지 정보
 */
public class TagImageMap extends BaseModel {
    public static final Parcelable.Creator<TagImageMap> CREATOR = createCreator(TagImageMap.class);
    /**
     * Each string stays null when its key is missing from the JSON.
     */
    @JsonProperty("sidebar")
    public String sidebar;

    @JsonProperty("albumList")
    public String albumList;

    @JsonProperty("gnb")
    public String gnb;

    public TagImageMap() {
    }

    @Override
    public String toString() {
        return "TagImageMap { sidebar=" + sidebar +
                ", albumList=" + albumList +
                ", gnb=" + gnb + "}";
    }

}
