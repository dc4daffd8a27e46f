/*
 * Holds a push message's type, notice id and free-form params map, and ignores any other keys in
 * the payload.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PushData extends BaseModel {
    public static final Parcelable.Creator<PushData> CREATOR = createCreator(PushData.class);
    
    /**
     * Values keep whatever types Jackson gives untyped JSON, such as String, Integer, Map or List,
     * so readers must cast them.
     */
    @JsonProperty("params")
    public Map<String, Object> params;
    
    @JsonProperty("type")
    public String type;

    @JsonProperty("noticeId")
    public int noticeId;

    @Override
    public String toString() {
        return "PushData { params=" + params + ", type=" + type + ", noticeId=" + noticeId + "}";
    }

}
