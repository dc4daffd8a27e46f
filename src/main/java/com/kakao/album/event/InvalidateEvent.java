package com.kakao.album.event;

/**
 * The local user's profile was saved; views showing it are drawn again.
 */
public final class InvalidateEvent {
}
