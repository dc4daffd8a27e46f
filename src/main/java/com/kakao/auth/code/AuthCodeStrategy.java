package com.kakao.auth.code;

import android.app.Activity;
import android.content.Intent;

import com.kakao.auth.AuthResult;

import java.io.Serializable;

/**
 * Authorization Code를 얻는 한 가지 방법. {@link AuthCodeHandler}가 등록된 순서대로 시도한다.
 */
public abstract class AuthCodeStrategy implements Serializable {

    private static final long serialVersionUID = 4262157318722413436L;

    protected final AuthCodeHandler authCodeHandler;

    public AuthCodeStrategy(AuthCodeHandler authCodeHandler) {
        this.authCodeHandler = authCodeHandler;
    }

    /**
     * 권한 받기를 시작한다.
     *
     * @return 시작했으면 true, 이 방법을 쓸 수 없으면 false
     */
    public abstract boolean tryAuthorize(AuthorizationParams params);

    public boolean needsInternetPermission() {
        return false;
    }

    /**
     * 앱(카카오톡, 카카오스토리)이 돌려준 결과를 처리한다. 결과 Intent의 data가 리디렉션 URL이다.
     * 취소되면 취소를 알리고, 결과가 없으면 다음 방법을 시도한다.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            authCodeHandler.notifyResult(AuthResult.cancel("Canceled by user."));
        } else if (resultCode == Activity.RESULT_OK && data != null && data.getDataString() != null) {
            authCodeHandler.notifyResult(AuthResult.successWithUrl(data.getDataString()));
        } else {
            authCodeHandler.startAuthorization();
        }
        return true;
    }
}
