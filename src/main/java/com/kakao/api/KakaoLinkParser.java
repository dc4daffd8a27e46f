/*
 * Copies every query parameter of a hierarchical URI into a map keyed by parameter name. getParam
 * looks up a LinkKey by its name.
 */
package com.kakao.api;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * 카카오링크로 앱이 실행될 때 받은 URI의 query 파라미터를 읽는다.
 */
public final class KakaoLinkParser {

  public enum LinkKey {
    TYPE("type");

    private final String key;

    LinkKey(String key) {
      this.key = key;
    }

    /**
     * URI의 파라미터 이름.
     */
    @Override
    public String toString() {
      return key;
    }
  }

  private final Map<String, Object> params = new HashMap<String, Object>();

  public KakaoLinkParser(Uri uri) {
    if (uri.isHierarchical()) {
      for (String name : uri.getQueryParameterNames()) {
        // For a repeated name getQueryParameter returns the first value, so later values are
        // dropped.
        params.put(name, uri.getQueryParameter(name));
      }
    }
  }

  public Map<String, Object> getParams() {
    return params;
  }

  public String getParam(LinkKey key) {
    // The cast holds for what the constructor stores, which is only Strings.
    return (String) params.get(key.toString());
  }
}
