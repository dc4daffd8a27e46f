/*
 * Builds and runs the two token requests against the auth server's token path, reading the client
 * settings and the stored code or refresh token from TokenManager. Results go to the given
 * ApiResponseHandler. The methods are static, so the instance from getInstance holds no state.
 */
package com.kakao.api;

class TokenApi {
    private static TokenApi instance;

  public static TokenApi getInstance() {
    if (instance == null) {
      synchronized (TokenApi.class) {
        instance = new TokenApi();
      }
    }
    return instance;
  }

  private TokenApi() {
  }

  /**
   * Exchanges the code stored by KakaoAuthClient.onActivityResult through setUserId for tokens;
   * the client id stored by the constructor is sent as redirect_uri.
   */
  public static void requestAccessToken(ApiResponseHandler handler) {
    ApiRequest request = new ApiRequest(handler);
    request.setUrl(KakaoAuthClient.AUTH_BASE_URL, "/oauth/token");
    request.addParam("grant_type", "authorization_code");
    request.addParam("client_id", TokenManager.getInstance().getUserName());
    request.addParam("client_secret", TokenManager.getInstance().getScope());
    request.addParam("redirect_uri",TokenManager.getInstance().getClientId());
    request.addParam("code", TokenManager.getInstance().getUserId());
    request.execute();
  }

  /**
   * Uses the same endpoint and client parameters, but sends the stored refresh token in place of
   * the code.
   */
  public static void refreshAccessToken(ApiResponseHandler handler) {
    ApiRequest request = new ApiRequest(handler);
    request.setUrl(KakaoAuthClient.AUTH_BASE_URL, "/oauth/token");
    request.addParam("grant_type", "refresh_token");
    request.addParam("client_id", TokenManager.getInstance().getUserName());
    request.addParam("client_secret", TokenManager.getInstance().getScope());
    request.addParam("refresh_token", TokenManager.getInstance().getRefreshToken());
    request.execute();
  }
}
