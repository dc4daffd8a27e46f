/*
 * Request body naming one photo by its id, copied from a Photo object and sent under mainPhotoId.
 */
package com.kakao.album.api.request;

import com.kakao.album.model2.Photo;

import org.codehaus.jackson.annotate.JsonProperty;

public final class MainPhotoRequest {

    @JsonProperty("mainPhotoId")
    public long mainPhotoId;

    public MainPhotoRequest(Photo photo) {
        this.mainPhotoId = photo.id;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("MainPhotoRequest {");
        sb.append("mainPhotoId=").append(mainPhotoId);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Leaves mainPhotoId at 0.
     */
    public MainPhotoRequest() {
    }
}
