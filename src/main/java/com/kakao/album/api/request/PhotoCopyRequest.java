/*
 * Request body for copying photos between albums: the source album id, the target album's id and
 * the list of photo ids.
 */
package com.kakao.album.api.request;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.Photo;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public final class PhotoCopyRequest {

    @JsonProperty("fromAlbumId")
    public long fromAlbumId;

    @JsonProperty("toAlbumId")
    public long toAlbumId;

    @JsonProperty("photoIds")
    public List<Long> photoIds;

    public PhotoCopyRequest(long fromAlbumId, Album toAlbum, List<Photo> photos) {
        this.fromAlbumId = fromAlbumId;
        this.toAlbumId = toAlbum.id;
        // Collections2.transform returns a lazy view; copying it into an ArrayList fixes the ids
        // at construction, so later changes to photos do not alter the request.
        this.photoIds = new ArrayList<Long>(Collections2.transform(
                photos, new Function<Photo, Long>() {
                    @Override public Long apply(Photo photo) {
                        // Order follows the photos list; photos with ids 7 and 3 give photoIds [7,
                        // 3].
                        return photo.id;
                    }
                }
        ));
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("PhotoCopyRequest {");
        sb.append("fromAlbumId=").append(fromAlbumId);
        sb.append(", toAlbumId=").append(toAlbumId);
        sb.append(", photoIds=").append(photoIds);
        sb.append('}');
        return sb.toString();
    }

    public PhotoCopyRequest() {
    }
}
