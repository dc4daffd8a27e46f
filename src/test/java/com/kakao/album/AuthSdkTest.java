/*
 * Runs the Kakao auth SDK from start to finish. First it registers a KakaoTalk activity that
 * answers the authorize action. AuthCodeHandler, hosted on a bare activity, then turns a simulated
 * KakaoTalk answer into an authorization code. TokenAuthHandler exchanges that code for an access
 * token, and the album server registers the account behind that token. One shared AuthResult slot
 * carries each handler's callback result back to the test.
 */
package com.kakao.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.kakao.SdkType;
import com.kakao.album.model2.User;
import com.kakao.auth.AuthResult;
import com.kakao.auth.code.AuthCodeHandler;
import com.kakao.auth.code.AuthorizationParams;
import com.kakao.auth.token.AuthParams;
import com.kakao.auth.token.TokenAuthHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The second Kakao sign-in SDK (com.kakao.auth), run once from its public calls. */
public class AuthSdkTest extends AppTest {

    /**
     * The redirect is built from the app key, and KakaoTalk's answer must come back on it, so its
     * data URI starts with REDIRECT followed by "?code=...".
     */
    private static final String APP_KEY = "album-app-key";
    private static final String REDIRECT = "kakao" + APP_KEY + "://oauth";

    @Test
    public void kakaoTalkGivesAnAuthorizationCodeThatIsExchangedForAnAccessToken() {
        // Without this activity and its filter, the handler would find no app answering the
        // authorize action and would not start KakaoTalk.
        ComponentName talk = new ComponentName("com.kakao.talk", "com.kakao.talk.AuthorizeActivity");
        IntentFilter filter = new IntentFilter("com.kakao.talk.intent.action.AUTHORIZE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(talk);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(talk, filter);
        // INTERNET is a normal permission: the system grants it at install.
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
        // A plain activity hosts both handlers, and its shadow records the start-for-result the
        // code handler makes.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array, so the callback lambdas can hand their result back to the test.
        final AuthResult[] result = new AuthResult[1];

        AuthCodeHandler codes = new AuthCodeHandler(AuthorizationParams.of(APP_KEY, REDIRECT), SdkType.KAKAO_TALK);
        codes.attach(host);
        codes.setCallback(r -> result[0] = r);
        codes.startAuthorization();
        // The request code recorded here is passed back unchanged to onActivityResult, so the
        // handler treats the answer as the reply to its own request.
        ShadowActivity.IntentForResult ask = shadowOf(host).getNextStartedActivityForResult();
        assertEquals("com.kakao.talk", ask.intent.getPackage());
        // KakaoTalk's part: the account agrees and KakaoTalk answers with the redirect carrying the code.
        codes.onActivityResult(ask.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse(REDIRECT + "?code=auth-sdk")));
        assertTrue(result[0].isSuccess());
        // The code taken from the redirect's query is "auth-sdk" here; the same string comes back
        // later as the registered user's nickname.
        String code = result[0].getUri().getQueryParameter("code");

        TokenAuthHandler tokens = new TokenAuthHandler(AuthParams.withAuthCode(host, APP_KEY, REDIRECT, code));
        tokens.attach(host);
        tokens.setCallback(r -> result[0] = r);
        // Cleared so the wait below ends only on the token callback, not on the code result still
        // in the slot.
        result[0] = null;
        tokens.requestToken();
        // waitUntil pumps the main looper until the token callback has filled the slot.
        waitUntil(() -> result[0] != null);

        assertTrue(result[0].getMessage(), result[0].isSuccess() && result[0].getAccessToken().isValid());
        // The album server signs up the Kakao account behind the token, as the app does with a Kakao token.
        User user = app().getAlbumOAuthService().registerUser(result[0].getAccessToken().getAccessToken());
        // The nickname equals the code the redirect carried, so the account followed the code
        // through both exchanges.
        assertEquals("auth-sdk", user.nickname);
    }
}
