/*
 * Authorization strategy that asks the KakaoStory app, through an intent from StoryIntents, to
 * issue an authorization code for the logged-in user.
 */
package com.kakao.auth.code;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.kakao.util.Logger;
import com.kakao.util.StoryIntents;

import java.io.Serializable;

public final class LoggedInStoryAuthHandler extends AuthCodeStrategy implements Serializable {

    public LoggedInStoryAuthHandler(AuthCodeHandler authHandler) {
        super(authHandler);
    }

    /**
     * 카카오스토리를 통해 권한 받기를 시도한다.
     */
    @Override
    public final boolean tryAuthorize(AuthorizationParams params) {
        Intent intent = StoryIntents.createLoggedInIntent(authCodeHandler.getActivity(), params.getAppKey(), params.getRedirectUri());
        try {
            // A null intent, like a missing activity below, yields false so AuthCodeHandler moves
            // on to the next strategy.
            if (intent != null) {
                // The launcher exists only after attach, and it starts the intent with request
                // code 1, so the result returns through AuthCodeHandler.onActivityResult.
                authCodeHandler.getLauncher().startActivity(intent);
                return true;
            }
        } catch (ActivityNotFoundException e) {
            Logger.getInstance().log("LoggedInStoryAuthHandler is failed", e);
        }
        return false;
    }
}
