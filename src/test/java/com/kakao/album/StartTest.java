package com.kakao.album;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.kakao.album.model2.AgreementSet;
import com.kakao.album.ui.activity.SplashActivity;
import com.kakao.album.ui.activity.TermsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void newUserSignsInThroughKakaoTalkAndIsAskedForTerms() {
        installKakaoTalk();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent signIn = shadowOf(splash).getNextStartedActivity();
        assertEquals("kakaoauth", signIn.getData().getScheme());

        shadowOf(splash).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("authorization_code", "newcomer"));
        Intent next = nextStarted(splash);
        assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
        AgreementSet terms = next.getParcelableExtra("agreement_set");
        assertEquals(2, terms.agreements.items.size());
    }
}
