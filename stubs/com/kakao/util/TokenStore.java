// Stand-in for the Kakao auth SDK's com.kakao.util.TokenStore, which no registry serves:
// keeps the values of an AccessToken in the app's shared preferences.
package com.kakao.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public final class TokenStore {

    private final SharedPreferences preferences;

    public TokenStore(Context context) {
        this.preferences = context.getSharedPreferences("com.kakao.token.TokenStore", Context.MODE_PRIVATE);
    }

    /**
     * Writes the String and long values of the bundle under their keys.
     */
    public void save(Bundle bundle) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value == null) {
                editor.remove(key);
            } else {
                editor.putString(key, value.toString());
            }
        }
        editor.commit();
    }
}
