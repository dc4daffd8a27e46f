/*
 * Holds an OS type together with the current and minimum app versions, all as strings from JSON.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class AppVersion extends BaseModel {
    public static final Parcelable.Creator<AppVersion> CREATOR = createCreator(AppVersion.class);

    @JsonProperty("osType")
    public String osType;
    /**
     * Versions stay strings, so the caller has to work out any ordering between them; this class
     * does no comparison.
     */
    @JsonProperty("currentVersion")
    public String currentVersion;
    @JsonProperty("minimumVersion")
    public String minimumVersion;

    public AppVersion() {
    }

    @Override
    public String toString() {
        return "AppVersion { osType=" + osType +
                ", currentVersion=" + currentVersion +
                ", minimumVersion=" + minimumVersion + "}";
    }

}
