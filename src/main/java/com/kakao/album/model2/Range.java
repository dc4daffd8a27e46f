/*
 * Holds minimum and maximum latitude and longitude values, read from snake_case JSON keys such as
 * lat_min.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class Range extends BaseModel {
    public static final Parcelable.Creator<Range> CREATOR = createCreator(Range.class);

    /**
     * Values are stored as given; nothing here checks that a minimum is below its maximum.
     */
    @JsonProperty("lat_min")
    public double latMin;
    @JsonProperty("lat_max")
    public double latMax;
    @JsonProperty("lng_min")
    public double lngMin;
    @JsonProperty("lng_max")
    public double lngMax;

    public Range() {
    }

    @Override
    public String toString() {
        return "Range { lat_min=" + latMin +
                ", lat_max=" + latMax +
                ", lng_min=" + lngMin +
                ", lng_max=" + lngMax +
                "}";
    }

}
