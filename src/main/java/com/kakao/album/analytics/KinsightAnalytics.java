/*
 * Tracks screens and events through a KinsightSession, with one session per instance. When the
 * local user has a Kakao access token, the constructor attaches it to the session as its cookie.
 * Each interface method forwards directly to the session call of the same name.
 */
package com.kakao.album.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.kakao.album.application.GlobalApplication;
import com.kakao.kinsight.sdk.android.KinsightSession;

public final class KinsightAnalytics implements Analytics {
    private final KinsightSession session;

    public KinsightAnalytics(Context context) {
        session = new KinsightSession(context);
        // TextUtils.isEmpty treats both null and "" as empty, so a user without a token gets no
        // cookie.
        if (!TextUtils.isEmpty(GlobalApplication.getInstance().getLocalUser().getKakaoAccessToken())) {
            session.setCookie(GlobalApplication.getInstance().getLocalUser().getKakaoAccessToken());
        }
    }

    @Override
    public final void open() {
        session.open();
    }

    @Override
    public final void close() {
        session.close();
    }

    @Override
    public final void tagScreen(String tagScreen) {
        session.tagScreen(tagScreen);
    }

    @Override
    public final void addEvent(String eventName) {
        session.addEvent(eventName);
    }
}
