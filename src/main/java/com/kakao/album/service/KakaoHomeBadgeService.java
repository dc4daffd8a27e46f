/*
 * Pushes a count from the server to a home-screen badge. Each handled intent needs the user's
 * tokens and the target home package installed. It then fetches an Integer from the configured
 * count URL and broadcasts it with this app's package and the splash activity's class name.
 */
package com.kakao.album.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.kakao.album.AppConfig;
import com.kakao.album.api.ApiException;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.ui.activity.SplashActivity;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

/**
 * API 서버에서 new 카운트를 읽어 카카오 홈 배지를 업데이트한다.
 */
public class KakaoHomeBadgeService extends IntentService {
    private static final Logger LOG = Logger.getLogger("KakaoHomeBadgeService");

    public KakaoHomeBadgeService() {
        super(KakaoHomeBadgeService.class.getSimpleName());
    }

    protected void onHandleIntent(Intent intent) {
        if (!GlobalApplication.getInstance().getLocalUser().hasTokens()) {
            Log2.warn(LOG, "[onHandleIntent] api manager not registered");
            return;
        }
        
        // getPackageInfo throws when the package is absent, which ends the intent before any
        // request.
        try {
            getPackageManager().getPackageInfo("com.kakao.home", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log2.warn(LOG, "[onHandleIntent] not found kakao home" + e);
            return;
        }
        
        Log2.info(LOG, "[onHandleIntent] START");
        
        try {
            Integer result = GlobalApplication.getInstance().getApiService().requestWithArgs(AppConfig.newCountUrl, Integer.class, null);
            Intent badgeIntent = new Intent("com.kakao.home.action.KAKAO_HOME_BADGE");
            badgeIntent.putExtra("PackageName", getPackageName());
            // Ties the badge to the splash activity's class within this package.
            badgeIntent.putExtra("ClassName", SplashActivity.class.getName());
            badgeIntent.putExtra("BadgeCount", result);
            sendBroadcast(badgeIntent);
            
        } catch (ApiException e) {
            // API errors and other exceptions are only logged; the intent ends with no retry and
            // no broadcast.
            Log2.error(LOG, "api server error" + e);
        } catch (Exception e) {
            Log2.warn(LOG, e);
        }
    }
}
