/*
 * Request body listing tag codes, built by fromTags from TagDefinition objects.
 */
package com.kakao.album.api.request;

import com.kakao.album.model2.TagDefinition;

import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public final class TagRequest {

    @JsonProperty("tagCodes")
    public LinkedList<String> tagCodes;

    public static TagRequest fromTags(List<TagDefinition> tags) {
        return new TagRequest(tags);
    }

    private TagRequest(List<TagDefinition> tags) {
        this.tagCodes = new LinkedList<String>();
        // Keeps list order and duplicates: two tags with code "a" send ["a","a"], and an empty
        // list sends [].
        for (TagDefinition tag : tags) {
            tagCodes.add(tag.tagCode);
        }
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("TagRequest { ");
        sb.append("tagCodes=").append(tagCodes).append("}");
        return sb.toString();
    }

    /**
     * Leaves tagCodes null.
     */
    public TagRequest() {
    }
}
