/*
 * In-memory singleton holding the access and refresh tokens, user id, name, scope and client id,
 * plus one listener told about token changes. Setters and saveTokens only store values;
 * notifyListener must be called to report them, while clearTokens both wipes the stored
 * preferences and reports the null tokens.
 */
package com.kakao.api;

class TokenManager {
  private static TokenManager instance = null;
  private String accessToken;
  private String refreshToken;
  private KakaoAuthClient.ResultListener tokenListener;
  private String userId;
  private String userName;
  private String scope;
  private String clientId;

  private TokenManager() {
  }

  public static TokenManager getInstance() {
    if (instance == null) {
      synchronized (TokenManager.class) {
        instance = new TokenManager();
      }
    }
    return instance;
  }

  public final void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public final String getAccessToken() {
    return this.accessToken;
  }

  public final void setRefreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
  }

  public final String getRefreshToken() {
    return this.refreshToken;
  }

  public final void saveTokens(String accessToken, String refreshToken) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
  }

  public final void setUserId(String id) {
    this.userId = id;
  }

  public final String getUserId() {
    return this.userId;
  }

  public final String getUserName() {
    return this.userName;
  }

  public final void setUserName(String name) {
    this.userName = name;
  }

  public final String getScope() {
    return this.scope;
  }

  public final void setScope(String scope) {
    this.scope = scope;
  }

  public final String getClientId() {
    return this.clientId;
  }

  public final void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public final void setTokenListener(KakaoAuthClient.ResultListener listener) {
    this.tokenListener = listener;
  }

  /**
   * The listener receives the current access and refresh tokens; when none is set, only an error
   * is logged.
   */
  public final void notifyListener() {
    if (this.tokenListener != null) {
      this.tokenListener.onResult(this.accessToken, this.refreshToken);
    } else {
      KakaoLog.getInstance().error("KakaoTokenListener is not set. See Kakao.setTokenListener(KakaoTokenListener)");
    }
  }

  /**
   * Requires PreferenceStore to have been created with getInstance, since getExistingInstance
   * returns null otherwise; clearing also erases every preference in that file.
   */
  public final void clearTokens() {
    this.accessToken = null;
    this.refreshToken = null;
    PreferenceStore.getExistingInstance().clear();
    // The listener is called after clearing, so it receives null for both tokens.
    notifyListener();
  }
}
