/*
 * Pairs a photo's Meta with a selection flag so it can be shown as a checkable item and passed
 * between Android components. Parceling goes through JSON: writeToParcel stores the whole object
 * as one JSON string via JsonUtils, and CREATOR reads that string back with JsonUtils.readValue,
 * using the JsonProperty names meta and isSelected.
 */
package com.kakao.album.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.kakao.album.database.Meta;
import com.kakao.album.util.JsonUtils;

import org.codehaus.jackson.annotate.JsonProperty;

public class CheckablePhotoUIItem implements Parcelable {

	@JsonProperty("meta")
	public final Meta meta;

	@JsonProperty("isSelected")
	public boolean selected = false;

	public CheckablePhotoUIItem() {
		meta = null;
	}

	private CheckablePhotoUIItem(Meta meta, boolean selected) {
		this.meta = meta;
		this.selected = selected;
	}

	public CheckablePhotoUIItem(final Meta meta) {
		this(meta, false);
	}

	/**
	 * Factory for an item that starts checked; the public Meta constructor always starts
	 * unchecked.
	 */
	public static CheckablePhotoUIItem ofSelected(final Meta meta) {
		return new CheckablePhotoUIItem(meta, true);
	}

	@Override
	public int describeContents() {
		return 1234;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(JsonUtils.toJson(this));
	}

	public static final Creator<CheckablePhotoUIItem> CREATOR = new Creator<CheckablePhotoUIItem>() {
		@Override
		public CheckablePhotoUIItem[] newArray(int size) {
			return new CheckablePhotoUIItem[size];
		}

		@Override
		public CheckablePhotoUIItem createFromParcel(Parcel source) {
			final String value = source.readString();
			return JsonUtils.readValue(value, CheckablePhotoUIItem.class);
		}
	};

	@Override
	public String toString() {
		return "CheckablePhotoUIItem {" + "meta=" + meta + ", isSelected=" + selected + "}";
	}
}
