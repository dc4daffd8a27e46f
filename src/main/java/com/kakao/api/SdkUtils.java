/*
 * Package-private helper that reads the versionCode of the installed KakaoTalk package from the
 * PackageManager, with 0 when it is not installed.
 */
package com.kakao.api;

import android.content.Context;
import android.content.pm.PackageManager;

final class SdkUtils {

  private SdkUtils() {
  }

  /**
   * 설치된 카카오톡의 versionCode. 설치되어 있지 않으면 0.
   */
  static int getKakaoTalkVersion(Context context) {
    try {
      return context.getPackageManager().getPackageInfo("com.kakao.talk", 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }
}
