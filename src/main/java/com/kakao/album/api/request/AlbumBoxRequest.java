/*
 * Request body naming an album box; NON_NULL inclusion leaves boxName out of the JSON when it is
 * null.
 */
package com.kakao.album.api.request;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class AlbumBoxRequest {

    @JsonProperty("boxName")
    public String boxName;

    public AlbumBoxRequest() {
    }

    private AlbumBoxRequest(String boxName) {
        this.boxName = boxName;
    }

    @Override
    public final String toString() {
        return "AlbumBoxRequest {boxName=" + boxName + "}";
    }

    /**
     * Declared to return Object, so callers that need the AlbumBoxRequest type must cast.
     */
    public static Object create(String newAlbumBoxName) {
        return new AlbumBoxRequest(newAlbumBoxName);
    }
}
