/*
 * Two states the lifecycle tracker sets as an activity shows or hides.
 */
package com.kakao.album.ui.base;

public enum Visibility {
    Visible,
    Invisible
}
