/*
 * Holds a compact filename and checksum pair whose JSON uses the short keys f and c.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class PhotoDump extends BaseModel {
    public static final Parcelable.Creator<PhotoDump> CREATOR = createCreator(PhotoDump.class);

    /**
     * Renaming either key changes the JSON format this class reads and writes.
     */
    @JsonProperty("f")
    public String filename;

    @JsonProperty("c")
    public String checksum;

    public PhotoDump() {
    }

    @Override
    public String toString() {
        return "PhotoDump {" +
                "filename=" + filename +
                ", checksum=" + checksum + "}";
    }
}
