// Stand-in for the Kakao auth SDK's com.kakao.util.TalkIntents, which no registry serves:
// the intent that asks KakaoTalk for an authorization code. KakaoTalk answers with an activity
// result whose data is the redirect URL (redirect_uri?code=...).
package com.kakao.util;

import android.content.Context;
import android.content.Intent;

public final class TalkIntents {

    static final String ACTION_AUTHORIZE = "com.kakao.talk.intent.action.AUTHORIZE";
    static final String EXTRA_APP_KEY = "com.kakao.extra.APP_KEY";
    static final String EXTRA_REDIRECT_URI = "com.kakao.extra.REDIRECT_URI";
    static final String EXTRA_LOGGED_OUT = "com.kakao.extra.LOGGED_OUT";

    private TalkIntents() {
    }

    /** With the account signed in to KakaoTalk; null when KakaoTalk can't answer. */
    public static Intent createLoggedInIntent(Context context, String appKey, String redirectUri) {
        return resolved(context, authorizeIntent("com.kakao.talk", appKey, redirectUri));
    }

    /** Lets the user sign in to another account inside KakaoTalk; null when KakaoTalk can't answer. */
    public static Intent createLoggedOutIntent(Context context, String appKey, String redirectUri) {
        Intent intent = authorizeIntent("com.kakao.talk", appKey, redirectUri);
        intent.putExtra(EXTRA_LOGGED_OUT, true);
        return resolved(context, intent);
    }

    static Intent authorizeIntent(String packageName, String appKey, String redirectUri) {
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.setPackage(packageName);
        intent.putExtra(EXTRA_APP_KEY, appKey);
        intent.putExtra(EXTRA_REDIRECT_URI, redirectUri);
        return intent;
    }

    static Intent resolved(Context context, Intent intent) {
        if (context == null || context.getPackageManager().resolveActivity(intent, 0) == null) {
            return null;
        }
        return intent;
    }
}
