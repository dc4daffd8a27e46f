/*
 * Builds an error object shaped {"status": -500, "message": message}; a JSONException is ignored
 * and whatever was built so far is returned.
 */
package com.kakao.api;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonErrors {
  public static JSONObject errorJson(String message) {
    JSONObject json = null;
    try {
      json = new JSONObject();
      json.put("status", -500);
      json.put("message", message);
    } catch (JSONException je) {
    }
    return json;
  }
}
