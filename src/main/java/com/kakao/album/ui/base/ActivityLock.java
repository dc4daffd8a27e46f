/*
 * Contract for setting an activity lock on or off and releasing it.
 */
package com.kakao.album.ui.base;

public interface ActivityLock {
    void setLocked(boolean isLocked);
    void release();
}
