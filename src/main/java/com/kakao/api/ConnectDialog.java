package com.kakao.api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Leads back to the KakaoTalk chat room that started the app. The message is the client token
 * the chat room passed in (the "clientToken" parameter that ChatUriParser reads); the intent opens
 * KakaoTalk and hands the token back under the same name. Without a token, or without KakaoTalk
 * on the device, there is no intent.
 */
public final class ConnectDialog {

    private static final String TALK_PACKAGE = "com.kakao.talk";

    private final Intent intent;

    private ConnectDialog(Intent intent) {
        this.intent = intent;
    }

    public boolean hasIntent() {
        return intent != null;
    }

    public Intent getIntent() {
        return intent;
    }

    public static final class Builder {
        private final Context context;
        private String message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ConnectDialog build() {
            Intent intent = null;
            if (!TextUtils.isEmpty(message)) {
                intent = context.getPackageManager().getLaunchIntentForPackage(TALK_PACKAGE);
                if (intent != null) {
                    intent.putExtra(ChatUriParser.ChatKey.CLIENT_TOKEN.toString(), message);
                }
            }
            return new ConnectDialog(intent);
        }
    }
}
