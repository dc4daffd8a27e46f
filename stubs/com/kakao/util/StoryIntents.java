// Stand-in for the Kakao auth SDK's com.kakao.util.StoryIntents, which no registry serves:
// the intent that asks KakaoStory for an authorization code (answered like TalkIntents').
package com.kakao.util;

import android.content.Context;
import android.content.Intent;

public final class StoryIntents {

    private StoryIntents() {
    }

    /** With the account signed in to KakaoStory; null when KakaoStory can't answer. */
    public static Intent createLoggedInIntent(Context context, String appKey, String redirectUri) {
        return TalkIntents.resolved(context, TalkIntents.authorizeIntent("com.kakao.story", appKey, redirectUri));
    }
}
