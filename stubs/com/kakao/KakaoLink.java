// Stand-in for the Kakao SDK's com.kakao.KakaoLink, which no registry serves:
// sends a message by starting KakaoTalk with a kakaolink: URI that carries it.
package com.kakao;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class KakaoLink {

    static final String TALK_PACKAGE = "com.kakao.talk";

    private KakaoLink() {
    }

    public static KakaoLink getInstance(Context context) throws KakaoLinkException {
        if (context == null) {
            throw new KakaoLinkException("context is null");
        }
        return new KakaoLink();
    }

    public static LinkMessageBuilder createMessageBuilder() {
        return new LinkMessageBuilder();
    }

    /**
     * Starts KakaoTalk with kakaolink://send?appid=..&appver=..&msg=<message>.
     */
    public void sendMessage(String message, Context context) throws KakaoLinkException {
        String appVersion;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new KakaoLinkException("package not found", e);
        }
        Uri uri = new Uri.Builder().scheme("kakaolink").authority("send")
                .appendQueryParameter("appid", context.getPackageName())
                .appendQueryParameter("appver", appVersion)
                .appendQueryParameter("msg", message)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(TALK_PACKAGE);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new KakaoLinkException("KakaoTalk is not installed", e);
        }
    }
}
