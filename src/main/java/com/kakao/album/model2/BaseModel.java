package com.kakao.album.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.kakao.album.util.JsonUtils;

import java.lang.reflect.Array;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Base of the JSON models. The parcel form of a model is its JSON text (through JsonUtils), so
 * only what the JSON carries travels in an Intent; fields marked @JsonIgnore come back with their
 * defaults. Parcelable's getStability() (newer Android) is not a JSON property.
 */
@JsonIgnoreProperties({"stability"})
public abstract class BaseModel implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JsonUtils.toJson(this));
    }

    /**
     * Builds the CREATOR of a model class: it reads back the JSON written by writeToParcel.
     */
    protected static <T extends BaseModel> Parcelable.Creator<T> createCreator(final Class<T> modelClass) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                return JsonUtils.readValue(source.readString(), modelClass);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                return (T[]) Array.newInstance(modelClass, size);
            }
        };
    }
}
