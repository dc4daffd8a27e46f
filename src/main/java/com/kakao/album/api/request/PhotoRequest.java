/*
 * Describes one photo's metadata for an upload: file name, checksum, timestamp, location and size.
 */
package com.kakao.album.api.request;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * With NON_NULL, any field left null is omitted. The numeric fields are boxed, so an unset
 * location or size stays null and is dropped instead of being sent as 0.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PhotoRequest {

    @JsonProperty("filename")
    public String filename;

    @JsonProperty("checksum")
    public String checksum;

    @JsonProperty("timestamp")
    public String timestamp;

    @JsonProperty("latitude")
    public Double latitude;

    @JsonProperty("longitude")
    public Double longitude;

    @JsonProperty("width")
    public Integer width;

    @JsonProperty("height")
    public Integer height;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PhotoRequest  {");
        sb.append("filename=").append(filename);
        sb.append(", checksum=").append(checksum);
        sb.append(", timestamp=").append(timestamp);
        sb.append(", latitude=").append(latitude);
        sb.append(", longitude=").append(longitude);
        sb.append(", width=").append(width);
        sb.append(", height=").append(height);
        sb.append('}');
        return sb.toString();
    }
}
