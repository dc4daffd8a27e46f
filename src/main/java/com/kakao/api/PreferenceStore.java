/*
 * Lazily opens one private SharedPreferences file and caches its editor, exposing only clear().
 * The first getInstance call fixes the application context and file name; getExistingInstance
 * returns that instance, or logs an error and returns null if none was created.
 */
package com.kakao.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreference를 wrapping한 클래스
 * 
 */
class PreferenceStore {

  private Context context;
  private String name;
  private SharedPreferences preferences;
  private SharedPreferences.Editor editor;
  private static PreferenceStore instance = null;

  private PreferenceStore(Context context, String name) {
    this.context = context;
    this.name = name;
  }

  public static PreferenceStore getInstance(Context context, String preferenceName) {
    // Once created, later calls return the same instance and ignore their arguments, so a
    // different preferenceName has no effect.
    if (instance == null) {
      synchronized (PreferenceStore.class) {
        instance = new PreferenceStore(context.getApplicationContext(), preferenceName);
      }
    }
    return instance;
  }

  public static PreferenceStore getExistingInstance() {
    if (instance == null) {
      KakaoLog.getInstance().error("SharedPreference not initialized.");
    }
    return instance;
  }

  public final boolean clear() {
    // Removes every key in the file and commits synchronously, returning whether the write
    // succeeded.
    return this.getEditor().clear().commit();
  }

  private SharedPreferences.Editor getEditor() {
    if (this.editor == null) {
      synchronized (PreferenceStore.class) {
        this.editor = this.getPreferences().edit();
      }
    }
    return this.editor;
  }

  private SharedPreferences getPreferences() {
    if (this.preferences == null) {
      synchronized (PreferenceStore.class) {
        // The file is kakao.3pa.<name>, e.g. kakao.3pa.app for name app, or kakao.3pa when name is
        // null.
        this.preferences = this.context.getSharedPreferences(this.name != null ? "kakao.3pa." + this.name
            : "kakao.3pa", Context.MODE_PRIVATE);
      }
    }
    return this.preferences;
  }
}
