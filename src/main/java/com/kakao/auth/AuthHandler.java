package com.kakao.auth;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.Serializable;

/**
 * 인증 작업을 수행할 전략객체의 기반 클래스.
 * <p/>
 * 이 추상 클래스를 상속받아서 새로운 {@link AuthHandler}를 정의할 수 있다.
 * 결과는 {@link AuthResult}를 통해서 {@link AuthCallback}으로 전달된다.
 * @category Strategy
 */

public abstract class AuthHandler implements Serializable {

    /**
     * 사용자 인증 결과를 처리하는 콜백
     */
    public static interface AuthCallback {
        /**
         * Action을 비동기로 수행한 후 결과를 콜백을 통해 전달한다.
         *
         * @param result Action의 결과
         */
        void onResult(AuthResult result);
    }

    /**
     * 인증 수행중 사용자가 인증을 취소한 경우를 위한 리스너.
     */
    public static interface CancelListener {
        /**
         * Action을 실행하던 중 사용자가 취소하는 경우
         */
        void onCancel();
    }

    public interface ActivityLauncher {
        /**
         * Activity를 실행시키는 메소드.
         * {@link com.kakao.auth.AuthHandler}의 종류에 따라 인텐트가 SDK내부나
         * 카카오톡 어플리케이션, 카카오스토리 어플리케이션 등 다양한 종류로 나뉠 수 있다.
         *
         * @param intent 실행시킬 Intent 객체
         */
        void startActivity(Intent intent);

        /**
         * 현재 AuthHandler에 연결된 Activity를 반환한다.
         *
         * @return SDK 연동된 Activity
         */
        Activity getActivity();
    }

    private static final long serialVersionUID = -601355608597936016L;

    /**
     * 직렬화되지 않으므로 {@link #attach(Activity)}로 설정된다.
     */
    protected transient Activity activity;
    /**
     * The callbacks, the launcher and the permission cache are transient. A deserialized handler
     * needs attach and the setters called again before use.
     */
    protected transient AuthCallback callback;
    private transient CancelListener cancelListener;
    private transient boolean internetPermitted;
    private transient ActivityLauncher launcher;

    /**
     * 인터넷 권한 확인. 인터넷 권한이 없는 경우는 {@link #onError(String)}로 오류를 알린다.
     *
     * @return 인터넷 권한이 있으면 true, 아니면 false
     */
    protected final boolean checkInternetPermission() {
        // Only a granted permission is cached. A denial is checked again and reported through
        // onError on every call.
        if (internetPermitted)
            return true;

        // Requires attach first, since activity is null until then.
        if (activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            onError("This Operation needs INTERNET permission.");
            return false;
        }

        internetPermitted = true;

        return true;
    }

    /**
     * 오류 상태를 처리하는 메소드.
     *
     * @param message 오류에 대한 상세 메세지
     */
    protected abstract void onError(String message);

    /**
     * Binds the launcher to this activity. Every launch uses request code 1, which is the code
     * AuthCodeHandler.onActivityResult accepts.
     */
    public final void attach(final Activity activity) {
        this.activity = activity;

        launcher = new ActivityLauncher() {
            @Override
            public final void startActivity(final Intent intent) {
                activity.startActivityForResult(intent, 1);
            }
            @Override
            public final Activity getActivity() {
                return activity;
            }
        };
    }

    public final void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    public final void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public final ActivityLauncher getLauncher() {
        return launcher;
    }
}
