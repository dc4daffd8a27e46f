/*
 * Copies the frm extra from an intent into a one-entry map under the same key, and returns null
 * rather than an empty map when the extra is absent.
 */
package com.kakao.album.referrer;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class ReferrerExtractor {

    public static Map<String, String> extractReferrer(Intent intent) {
        String referer = intent.getStringExtra("frm");
        if (referer == null) {
            return null;
        }
        Map<String, String> referrer = new HashMap<>();
        referrer.put("frm", referer);
        return referrer;
    }
}
