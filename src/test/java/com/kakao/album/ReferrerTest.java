/*
 * Checks that ReferrerExtractor reads the frm extra of an intent into a map and returns null when
 * it is absent, using a plain Application so the app's own Application class is not created.
 */
package com.kakao.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.kakao.album.referrer.ReferrerExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReferrerTest {

    @Test
    public void referrerIsTakenFromTheFrmExtra() {
        Intent intent = new Intent().putExtra("frm", "kakaolink");
        assertEquals("kakaolink", ReferrerExtractor.extractReferrer(intent).get("frm"));
        assertNull(ReferrerExtractor.extractReferrer(new Intent()));
    }
}
