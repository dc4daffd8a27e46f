/*
 * Request body carrying a photo sort order string under photoSort.
 */
package com.kakao.album.api.request;

import org.codehaus.jackson.annotate.JsonProperty;

public final class PhotoSortRequest {

    @JsonProperty("photoSort")
    public String photoSort;

    public PhotoSortRequest(String photoSort) {
        this.photoSort = photoSort;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("PhotoSortRequest {");
        sb.append("photoSort=").append(photoSort);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Leaves photoSort null, which is serialized as null because there is no NON_NULL inclusion.
     */
    public PhotoSortRequest() {
    }
}
