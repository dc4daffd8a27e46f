/*
 * Records a photo whose download failed, with its error text and a retry flag, as a JSON-mapped
 * model that can also be parceled.
 */
package com.kakao.album.photo;

import android.os.Parcelable;

import com.kakao.album.model2.BaseModel;
import com.kakao.album.model2.Photo;

import org.codehaus.jackson.annotate.JsonProperty;

public class PhotoDownloadFailure extends BaseModel {

    /**
     * Used only through create; retry always starts false.
     */
    private PhotoDownloadFailure(Photo photo, String error) {
        this.photo = photo;
        this.error = error;
        this.retry = false;
    }

	/**
	 * Public no-argument constructor, which Jackson needs in order to build instances.
	 */
	public PhotoDownloadFailure() {
	}

	@JsonProperty("photo")
    public Photo photo;

    @JsonProperty("error")
    public String error;

    @JsonProperty("retry")
    public boolean retry;

	@Override
	public String toString() {
		return "PhotoWhenFailedToDownload { photo=" + photo + ", error=" + error + ", photo=" + retry + "}";
	}

    public static PhotoDownloadFailure create(Photo photo, String error) {
        return new PhotoDownloadFailure(photo, error);
    }

    /**
     * Parcel creator obtained from the BaseModel helper for this exact class.
     */
    public static final Parcelable.Creator<PhotoDownloadFailure> CREATOR = createCreator(PhotoDownloadFailure.class);

}
