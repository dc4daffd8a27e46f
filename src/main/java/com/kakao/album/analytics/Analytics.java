/*
 * Abstracts the app's screen and event tracking behind four session calls.
 */
package com.kakao.album.analytics;

public interface Analytics {
    void open();
    void close();
    void tagScreen(String tagScreen);
    void addEvent(String eventName);
}
