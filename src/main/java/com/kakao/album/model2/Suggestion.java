/*
 * Holds one album suggestion from JSON: a key, date and location text, a geographic Range, the
 * users involved, and start and finish values.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Suggestion extends BaseModel {
    public static final Parcelable.Creator<Suggestion> CREATOR = createCreator(Suggestion.class);

    @JsonProperty("key")
    public String key;
    @JsonProperty("date")
    public String date;
    @JsonProperty("location")
    public String location;
    @JsonProperty("range")
    public Range range;
    @JsonProperty("withs")
    public List<User> withs;
    /**
     * start and finish are raw longs, and this class sets no unit for them.
     */
    @JsonProperty("start")
    public long start;
    @JsonProperty("finish")
    public long finish;

    public Suggestion() {
    }

    @Override
    public String toString() {
        // The key field is logged under the label id.
        return "Suggestion { " +
                "id=" + key +
                ", date=" + date +
                ", location=" + location +
                ", range=" + range +
                ", withs=" + withs +
                ", start=" + start +
                ", finish=" + finish + "}";
    }
}
