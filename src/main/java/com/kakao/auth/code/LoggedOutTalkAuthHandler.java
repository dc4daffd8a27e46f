/*
 * Authorization strategy that asks the KakaoTalk app, through the logged-out intent from
 * TalkIntents, to issue an authorization code.
 */
package com.kakao.auth.code;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.kakao.util.Logger;
import com.kakao.util.TalkIntents;

import java.io.Serializable;

public final class LoggedOutTalkAuthHandler extends AuthCodeStrategy implements Serializable {

    private static final long serialVersionUID = -6890811194103236441L;

    public LoggedOutTalkAuthHandler(AuthCodeHandler authCodeHandler) {
        super(authCodeHandler);
    }

    /**
     * 카카오톡을 통해 권한 받기를 시도한다.
     */
    @Override
    public final boolean tryAuthorize(AuthorizationParams params) {
        Intent intent = TalkIntents.createLoggedOutIntent(authCodeHandler.getActivity(), params.getAppKey(), params.getRedirectUri());
        try {
            // A null intent, like a missing activity below, yields false so AuthCodeHandler falls
            // through to the web strategy.
            if (intent != null) {
                // The launcher exists only after attach, and it starts the intent with request
                // code 1, so the result returns through AuthCodeHandler.onActivityResult.
                authCodeHandler.getLauncher().startActivity(intent);
                return true;
            }
        } catch (ActivityNotFoundException e) {
            Logger.getInstance().log("LoggedOutTalkAuthHandler is failed", e);
        }
        return false;
    }
}
