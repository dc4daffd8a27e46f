/*
 * Wraps a single long value, last, read from JSON; a missing key leaves it 0.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class SuggestionsCheck extends BaseModel {
    public static final Parcelable.Creator<SuggestionsCheck> CREATOR = createCreator(SuggestionsCheck.class);

    @JsonProperty("last")
    public long last;

    public SuggestionsCheck() {
    }

    @Override
    public String toString() {
        return "SuggestionsCheck { last=" + last + "}";
    }
}
