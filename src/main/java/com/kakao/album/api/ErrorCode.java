/*
 * Maps the numeric error codes in server error replies to named constants, grouped by range: -1xx
 * generic errors, -2xx authorization errors, and -3xx access, album, photo, user, box and tag
 * errors. fromCode is the only lookup, and it falls back to unknow.
 */
package com.kakao.album.api;

/**
 * The Enum ErrorCode.
 */
public enum ErrorCode {
    /**
     * Returned by fromCode for any code that matches no constant.
     */
    unknow(-10000),

    // Generic error code
    invalid_request(-100),
    forbidden(-101),
    not_found_resource(-102),
    internal_error(-103),
    service_unavailable(-104),
    unsupported_version(-105),
    maintenance(-106),
    upload_failed(-107),
    deprecated_version(-108),

    // KAuth error code
    invalid_code(-200),
    unauthorized_client(-201),
    invalid_token(-202),
    unsupported_grant_type(-203),

    // AGS 클라이언트 접근 관련 error code
    // album
    album_access_forbidden(-300),

    // photo
    photo_access_forbidden(-301),
    photo_delete_forbidden(-302),

    // comment
    comment_delete_forbidden(-303),

    // like
    like_cancel_forbidden(-304),

    // user
    already_album_user(-305),
    album_user_cannot_decline(-306),
    already_like_photo(-307),

    // 클라이언트 종속적인 error code
    album_not_found(-308),
    photo_not_found(-309),

    inviteKey_invalid(-310),

    album_max_user_exceed(-311),

    album_has_not_photos(-312),

    user_max_photo_upload_exceed(-313),

    album_max_photo_upload_exceed(-314),

    kakao_account_not_connected(-315),

    user_nickname_length_exceed(-316),

    album_title_length_exceed(-317),

    comment_length_exceed(-318),

    // My Box error code
    user_group_not_found(-319),
    user_group_name_required(-320),
    user_group_name_length_exceed(-321),
    user_group_name_duplicated(-322),

    // 친구 mBox 객체 초대 권한 이슈
    album_user_friend_invite_forbidden(-323),

    album_user_photo_add_forbidden(-300),
    album_user_album_info_modify_forbidden(-325),
    album_already_in_another_album_box(-326),
    album_box_max_exceed(-327),
    album_box_name_exist(-328),
    album_box_non_exist(-329),
    album_box_name_length_exceed(-330),
    album_box_name_empty(-331),

    tag_non_exist(-332),
    user_cannot_modify_photo_caption(-333),
    photo_caption_length_exceed(-334);

    /**
     * Read only by fromCode within this enum.
     */
    private int code;

    private ErrorCode(int code) {
        this.code = code;
    }

    /**
     * Scans values() in declaration order and returns the first match, so where two constants
     * share a code the earlier one wins; -300 gives album_access_forbidden. Each call copies the
     * values array.
     */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode errorCode : ErrorCode.values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }

        // Zero, positive numbers and unlisted values such as -324 end here.
        return ErrorCode.unknow;
    }
}
