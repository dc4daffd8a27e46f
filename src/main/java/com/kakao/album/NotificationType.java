package com.kakao.album;

import com.kakao.album.model.Notification;
import com.kakao.album.model2.PushData;

import java.util.Locale;

/**
 * Kind of a push message or a notice, read from its "type" string. The string is matched against
 * the constant names without regard to case or underscores ("NEW_INVITE", "new_invite" and
 * "newInvite" are the same); anything else is UNKNOWN.
 */
public enum NotificationType {
    UNKNOWN,
    NEW_INVITE,
    NEW_PHOTO,
    NEW_COMMENT,
    NEW_ALBUM_COMMENT,
    NEW_LIKE,
    SUGGEST_ALBUM,
    SUGGEST_ALBUMS,
    SUGGEST_PHOTO,
    SUGGEST_INVITE,
    NOTICE;

    public static NotificationType fromPushData(PushData data) {
        return fromType(data == null ? null : data.type);
    }

    public static NotificationType fromMessage(Notification notice) {
        return fromType(notice == null ? null : notice.type);
    }

    private static NotificationType fromType(String type) {
        if (type == null) {
            return UNKNOWN;
        }
        String key = type.replace("_", "").toUpperCase(Locale.ENGLISH);
        for (NotificationType each : values()) {
            if (each.name().replace("_", "").equals(key)) {
                return each;
            }
        }
        return UNKNOWN;
    }
}
