/*
 * Obtains an authorization code by trying an ordered list of strategies, chosen from the SDK type,
 * and stopping at the first one whose tryAuthorize returns true. Each strategy is removed from the
 * list as it is taken, so the list only shrinks and a later call to startAuthorization resumes
 * with the strategies not yet tried. The strategy that launched an activity stays in
 * currentStrategy, and onActivityResult forwards request code 1 to it. notifyResult and onError
 * clear it and pass an AuthResult to the callback.
 */
package com.kakao.auth.code;

import android.app.Activity;
import android.content.Intent;

import com.kakao.SdkType;
import com.kakao.auth.AuthHandler;
import com.kakao.auth.AuthResult;
import com.kakao.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AuthCodeHandler extends AuthHandler {

    private static final long serialVersionUID = -5915324103491253588L;

    /**
     * 권한에 필요한 파라미터를 담는 객체.
     */
    private final AuthorizationParams params;
    private final SdkType sdkType;
    private final List<AuthCodeStrategy> strategies = new ArrayList<>();

    private AuthCodeStrategy currentStrategy;

    public AuthCodeHandler(AuthorizationParams params, SdkType sdkType) {
        this.params = params;

        // A null argument stores KAKAO_TALK as the type that getSdkTypeCode reports.
        if (sdkType == null)
            this.sdkType = SdkType.KAKAO_TALK;
        else
            this.sdkType = sdkType;

        // 전달된 sdkType이 카카오톡인 경우에만 카카오톡으로 권한을 받는 전략을 사용
        if (sdkType == SdkType.KAKAO_TALK) {
            // For KAKAO_TALK the order is logged-in Talk, logged-out Talk, then web; for
            // KAKAO_STORY it is Story, then web; any other type gets only the web strategy.
            strategies.add(new LoggedInTalkAuthHandler(this));
            strategies.add(new LoggedOutTalkAuthHandler(this));
        }

        if (sdkType == SdkType.KAKAO_STORY) {
            strategies.add(new LoggedInStoryAuthHandler(this));
        }

        // 항상 페이지를 로드할 수 있는 authorizePage를 끝에 넣는다.
        strategies.add(new WebAuthHandler(this));
    }

    /**
     * Authorization Code를 얻는 진입점.
     * 등록된 전략을 순서대로 시도하고, 모두 실패하면 오류를 알린다.
     */
    public final void startAuthorization() {
        Iterator<AuthCodeStrategy> iterator = strategies.iterator();
        while (iterator.hasNext()) {
            currentStrategy = iterator.next();
            // Because the strategy is removed before it is tried, one that fails or is skipped for
            // lacking INTERNET permission is never retried on this handler.
            iterator.remove();
            if (currentStrategy.needsInternetPermission()) {
                if (checkInternetPermission() == false)
                    continue;
            }
            if (currentStrategy.tryAuthorize(params))
                return;
        }

        // Reached only after every remaining strategy has been removed without one returning true,
        // including when the list was already empty.
        onError("Failed to get Authorization Code.");
    }

    public final AuthorizationParams getParams() {
        return params;
    }

    public final int getSdkTypeCode() {
        return sdkType.getCode();
    }

    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // AuthHandler가 startActivityForResult에 사용하는 요청 코드
        if (requestCode == 1) {
            return currentStrategy.onActivityResult(requestCode, resultCode, data);
        }

        return false;
    }

    /**
     * Package-private so the strategies in this package can build intents against the attached
     * activity; it is null until attach is called.
     */
    final Activity getActivity() {
        return activity;
    }

    protected final void notifyResult(AuthResult result) {
        currentStrategy = null;

        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    protected final void onError(String message) {
        Logger.getInstance().log("GetterAuthorizationCode : " + message);
        currentStrategy = null;

        if (callback != null) {
            // Reported as a URL-kind ERROR result, unlike the token-kind failure that
            // TokenAuthHandler sends.
            AuthResult result = AuthResult.error(message);
            callback.onResult(result);
        }
    }

}
