/*
 * Holds one terms agreement as read from JSON, with its title, text, version, locale and whether
 * accepting it is mandatory; Agreements nests a list of these inside AgreementSet.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class Agreement extends BaseModel {
    /**
     * Android's parceling looks for a public static field named CREATOR; this one is built by
     * BaseModel's createCreator for this class.
     */
    public static final Parcelable.Creator<Agreement> CREATOR = createCreator(Agreement.class);

    @JsonProperty("type")
    public String type;
    @JsonProperty("title")
    public String title;
    @JsonProperty("version")
    public String version;
    @JsonProperty("locale")
    public String locale;
    @JsonProperty("mandatory")
    public boolean mandatory;
    /**
     * The JSON keys short_text and full_text_uri are snake_case but the fields are camelCase;
     * toString prints them under the JSON names.
     */
    @JsonProperty("short_text")
    public String shortText;
    @JsonProperty("full_text_uri")
    public String fullTextUri;

    public Agreement() {
    }

    @Override
    public String toString() {
        return "Agreement { type=" + type +
                ", title=" + title +
                ", version=" + version +
                ", locale=" + locale +
                ", mandatory=" + mandatory +
                ", short_text=" + shortText +
                ", full_text_uri=" + fullTextUri + "}";
    }

}
