/*
 * Groups a list of photo metadata for one upload with two boolean flags, addByAlbumCreate and
 * endOfRequest, plus the files themselves.
 */
package com.kakao.album.api.request;

import java.io.File;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown properties are skipped when this class is read from JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhotosUploadRequest {

    @JsonProperty("addByAlbumCreate")
    public boolean addByAlbumCreate;

    @JsonProperty("endOfRequest")
    public boolean endOfRequest;

    @JsonProperty("photoRequests")
    public List<PhotoRequest> photoRequests;

    /**
     * Excluded from JSON; only the flags and photoRequests are serialized.
     */
    @JsonIgnore
    public File[] files;

    @Override public String toString() {
        final StringBuilder sb = new StringBuilder("PhotosUploadRequest {");
        sb.append("addByAlbumCreate=").append(addByAlbumCreate);
        sb.append(", endOfRequest=").append(endOfRequest);
        sb.append(", photoRequests=").append(photoRequests);
        sb.append(", files=").append(files);
        sb.append('}');
        return sb.toString();
    }
}
