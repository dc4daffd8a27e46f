// Stand-in for the Kakao SDK's com.kakao.LinkMessageBuilder, which no registry serves:
// builds the KakaoLink message (image, text, app buttons) as a JSON string.
package com.kakao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public final class LinkMessageBuilder {

    private final JSONObject message = new JSONObject();

    LinkMessageBuilder() {
    }

    public LinkMessageBuilder addImage(String src, int width, int height) throws KakaoLinkException {
        try {
            JSONObject image = new JSONObject();
            image.put("src", src);
            image.put("width", width);
            image.put("height", height);
            message.put("image", image);
        } catch (JSONException e) {
            throw new KakaoLinkException("invalid image", e);
        }
        return this;
    }

    public LinkMessageBuilder addText(String text) throws KakaoLinkException {
        try {
            message.put("text", text);
        } catch (JSONException e) {
            throw new KakaoLinkException("invalid text", e);
        }
        return this;
    }

    public LinkMessageBuilder addButtons(List<Map<String, String>> executionParams) throws KakaoLinkException {
        try {
            JSONArray buttons = new JSONArray();
            for (Map<String, String> param : executionParams) {
                buttons.put(new JSONObject(param));
            }
            message.put("buttons", buttons);
        } catch (JSONException e) {
            throw new KakaoLinkException("invalid buttons", e);
        }
        return this;
    }

    public String build() throws KakaoLinkException {
        if (message.length() == 0) {
            throw new KakaoLinkException("empty message");
        }
        return message.toString();
    }
}
