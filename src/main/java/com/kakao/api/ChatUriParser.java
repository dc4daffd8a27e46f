/*
 * Reads the three ChatKey parameters from a hierarchical URI's query into an EnumMap and skips
 * keys that are absent. An opaque URI gives an empty map. getParams returns the map itself.
 */
package com.kakao.api;

import android.net.Uri;

import java.util.EnumMap;
import java.util.Map;

/**
 * 카카오톡 채팅방에서 앱이 실행될 때 받은 URI의 파라미터를 읽는다. 있는 키만 담긴다.
 */
public final class ChatUriParser {

  public enum ChatKey {
    CLIENT_TOKEN("clientToken"),
    CHATROOM_TITLE("chatRoomTitle"),
    CHATROOM_ID("chatRoomId");

    private final String key;

    ChatKey(String key) {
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

  /**
   * An EnumMap iterates its keys in declaration order.
   */
  private final Map<ChatKey, String> params = new EnumMap<ChatKey, String>(ChatKey.class);

  public ChatUriParser(Uri uri) {
    // getQueryParameter throws UnsupportedOperationException for opaque URIs, so those are skipped
    // instead.
    if (uri.isHierarchical()) {
      for (ChatKey key : ChatKey.values()) {
        String value = uri.getQueryParameter(key.toString());
        if (value != null) {
          params.put(key, value);
        }
      }
    }
  }

  public Map<ChatKey, String> getParams() {
    return params;
  }

  public String getParam(ChatKey key) {
    return params.get(key);
  }
}
