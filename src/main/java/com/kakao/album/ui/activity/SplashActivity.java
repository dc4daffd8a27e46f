/*
 * onCreate saves any launch URI, opens the Kakao session, then either starts the Kakao login or
 * goes straight to checkAccount. Login results, whether direct or returned through
 * onActivityResult, reach the shared loginHandler, whose success also calls checkAccount.
 * checkAccount runs the account calls in a BaseTask; its execute picks the next screen, and its
 * onSuccess starts that screen and finishes this one.
 */
package com.kakao.album.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.account.KakaoManager;
import com.kakao.album.api.AlbumApi;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.auth.OAuthClient;
import com.kakao.album.model2.AgreementSet;
import com.kakao.album.model2.AppCheckResult;
import com.kakao.album.prefs.DataLocalUser;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.api.ApiResponseHandler;
import com.kakao.api.KakaoAuthClient;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import org.json.JSONObject;

/**
 * Launcher. Opens the Kakao session, signs in with the Kakao account when no Kakao token is
 * stored, then sends a new user (or one with terms to accept again) to TermsActivity and a
 * registered user, with a fresh album token, to RootActivity. A launch link is kept for
 * RootActivity.
 */
public class SplashActivity extends BaseActivity {
    protected static final Logger LOG = Logger.getLogger("SplashActivity");

    /**
     * Set in onCreate before any login starts, because onActivityResult hands every result to it.
     */
    private KakaoAuthClient kakaoSession;

    /**
     * One handler serves both KakaoAuthClient.login and kakaoSession.onActivityResult, so both
     * login paths end in checkAccount or in the same error.
     */
    private final ApiResponseHandler loginHandler = new ApiResponseHandler(this) {
        @Override
        protected void onSuccess(int httpStatus, int actionType, JSONObject response) {
            checkAccount();
        }

        @Override
        protected void onFailure(int httpStatus, int statusCode, JSONObject response) {
            Log2.error(LOG, "kakao login failed : " + response);
            showError(getString(R.string.error_unauthorized), true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getSupportActionBar().hide();

        // Saved before login so the link outlives the sign-in steps.
        if (getIntent().getData() != null) {
            getLocalUser().setUriFromScheme(getIntent().getData());
        }

        kakaoSession = KakaoManager.openSession(this);
        // Null or empty both count as no token, which starts the Kakao login.
        if (TextUtils.isEmpty(getLocalUser().getKakaoAccessToken())) {
            KakaoAuthClient.login(this, loginHandler);
        } else {
            checkAccount();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        kakaoSession.onActivityResult(requestCode, resultCode, data, this, loginHandler);
    }

    private void checkAccount() {
        new BaseTask<Intent>(this, new BaseTask.FullTask<Intent>() {
            @Override
            public Intent execute() throws Exception {
                final DataLocalUser localUser = getLocalUser();
                final String kakaoToken = localUser.getKakaoAccessToken();
                final OAuthClient oauth = GlobalApplication.getInstance().getAlbumOAuthService();
                // A registered user gets a saved profile, an album access token, an API token
                // taken from the stored session, and then the app check, in that order.
                if (oauth.isRegistered(kakaoToken)) {
                    localUser.saveProfile(oauth.registerUser(kakaoToken));
                    oauth.requestAccessToken(kakaoToken);
                    final AlbumApi api = GlobalApplication.getInstance().getApiService();
                    api.setToken(localUser.getSession());
                    final AppCheckResult result = api.requestWithArgs(AppConfig.appCheckUrl, AppCheckResult.class, null);
                    localUser.setAppNoticeUpdateTime(result.appNoticeUpdateTime);
                    localUser.setNewAppVersion(result.newAppVersion);
                    localUser.setEmergencyNotice(result.emergencyNotice);
                    localUser.setEmergencyNoticeDate(result.emergencyNoticeDate);
                    // When userAgreement is false, a registered user falls through to the terms
                    // screen, the same as a new user.
                    if (result.userAgreement) {
                        return new Intent(SplashActivity.this, RootActivity.class).putExtra("isLaunch", true);
                    }
                }
                // The Kakao token goes as the code query parameter of the agreements request.
                final AgreementSet agreementSet = GlobalApplication.getInstance().getRestTemplate()
                        .getForObject(AppConfig.agreementsUrl + "?code={code}", AgreementSet.class, kakaoToken);
                return new Intent(SplashActivity.this, TermsActivity.class).putExtra("agreement_set", agreementSet);
            }

            @Override
            public void onSuccess(Intent intent) {
                // Set for both destinations, TermsActivity included, and only once execute has
                // returned without throwing.
                getLocalUser().setLoggedIn(true);
                UIUtil.clearTask(intent, SplashActivity.this);
                startActivity(intent);
                // Finishing removes the splash, so Back from the next screen does not return here.
                finish();
            }
        }).execute();
    }
}
