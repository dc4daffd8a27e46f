/*
 * Process-wide logger that writes to the Android log under the tag kakao-android-sdk, dropping
 * messages below the configured level, which starts at Debug.
 */
package com.kakao.api;

import android.util.Log;

public class KakaoLog {
  private static KakaoLog instance = null;
  private KakaoAuthClient.LogLevel level;

  private KakaoLog() {
    this.level = KakaoAuthClient.LogLevel.Debug;
  }

  public static KakaoLog getInstance() {
    if (instance == null) {
      synchronized (KakaoLog.class) {
        instance = new KakaoLog();
      }
    }
    return instance;
  }

  final void setLevel(KakaoAuthClient.LogLevel level) {
    this.level = level;
  }

  public final void debug(String message) {
    // Only Verbose and Debug let debug messages through; any other level returns early.
    switch (this.level) {
    case Verbose:
      break;
    case Debug:
      break;
    default:
      return;
    }
    Log.d("kakao-android-sdk", message);
  }

  public final void warn(String message) {
    // warn passes for Verbose through Warn, while error and logException also pass at Error.
    // Example: with level Warn, debug is dropped but warn and error are written.
    switch (this.level) {
    case Verbose:
      break;
    case Debug:
      break;
    case Info:
      break;
    case Warn:
      break;
    default:
      return;
    }
    Log.w("kakao-android-sdk", message);
  }

  public final void error(String message) {
    switch (this.level) {
    case Verbose:
      break;
    case Debug:
      break;
    case Info:
      break;
    case Warn:
      break;
    case Error:
      break;
    default:
      return;
    }
    Log.e("kakao-android-sdk", message);
  }

  public final void logException(Throwable e) {
    switch (this.level) {
    case Verbose:
      break;
    case Debug:
      break;
    case Info:
      break;
    case Warn:
      break;
    case Error:
      break;
    default:
      return;
    }
    // The exception's localized message becomes the log text, with the stack trace attached.
    Log.e("kakao-android-sdk", e.getLocalizedMessage(), e);
  }
}
