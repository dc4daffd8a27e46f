/*
 * Request body carrying a single key string; unknown JSON properties are ignored when it is
 * deserialized.
 */
package com.kakao.album.api.request;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class SuggestionIgnoreRequest {
    /**
     * No constructor sets this, so callers assign it directly.
     */
    @JsonProperty("key")
    public String key;

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("SuggestionIgnoreRequest {");
        sb.append("key=").append(key);
        sb.append('}');
        return sb.toString();
    }
}
