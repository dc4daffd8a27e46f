package com.kakao.album.util;

import com.kakao.album.model2.Photo;

import java.util.Comparator;

/**
 * Orders of an album's photos, by the album's sort key: "upload" (upload order), "timestamp"
 * (taken time) or "popularity" (likes, then comments, most first). Any other key keeps the order
 * the photos came in.
 */
public final class PhotoComparators {

    private static final Comparator<Photo> BY_UPLOAD = new Comparator<Photo>() {
        @Override
        public int compare(Photo a, Photo b) {
            return a.id < b.id ? -1 : (a.id == b.id ? 0 : 1);
        }
    };

    // timestamp is yyyyMMddHHmmss text, so text order is time order
    private static final Comparator<Photo> BY_TIMESTAMP = new Comparator<Photo>() {
        @Override
        public int compare(Photo a, Photo b) {
            if (a.timestamp == null || b.timestamp == null) {
                return a.timestamp == null ? (b.timestamp == null ? 0 : 1) : -1;
            }
            return a.timestamp.compareTo(b.timestamp);
        }
    };

    private static final Comparator<Photo> BY_POPULARITY = new Comparator<Photo>() {
        @Override
        public int compare(Photo a, Photo b) {
            if (a.likeCount != b.likeCount) {
                return b.likeCount - a.likeCount;
            }
            return b.commentCount - a.commentCount;
        }
    };

    private static final Comparator<Photo> AS_GIVEN = new Comparator<Photo>() {
        @Override
        public int compare(Photo a, Photo b) {
            return 0;
        }
    };

    public static Comparator<Photo> comparatorFor(String sort) {
        if ("upload".equals(sort)) {
            return BY_UPLOAD;
        } else if ("timestamp".equals(sort)) {
            return BY_TIMESTAMP;
        } else if ("popularity".equals(sort)) {
            return BY_POPULARITY;
        }
        return AS_GIVEN;
    }
}
