package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Answer to the first metadata upload (/initial); nothing of it is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaUploadRequest extends BaseModel {
    public static final Parcelable.Creator<MetaUploadRequest> CREATOR = createCreator(MetaUploadRequest.class);

    public MetaUploadRequest() {
    }
}
