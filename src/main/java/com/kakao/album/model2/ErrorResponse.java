/*
 * Jackson-mapped error body; its parcel form is its JSON text, like every BaseModel.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Error body of a failed API call.
 */
public class ErrorResponse extends BaseModel {
    public static final Parcelable.Creator<ErrorResponse> CREATOR = createCreator(ErrorResponse.class);

    @JsonProperty("type")
    public String type;

    @JsonProperty("message")
    public String message;

    @JsonProperty("detail")
    public String detail;

    @JsonProperty("error")
    public String error;

    /**
     * A primitive int, so a body without "code" leaves it 0 rather than null; the four strings
     * stay null when their keys are absent.
     */
    @JsonProperty("code")
    public int code;

    public ErrorResponse() {
    }

    @Override
    public String toString() {
        return "ErrorResponse { type=" + type +
                ", message=" + message +
                ", detail=" + detail +
                ", error=" + error +
                ", code=" + code + "}";
    }
}
