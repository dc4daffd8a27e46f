package com.kakao.album.model;

import android.os.Parcelable;

import com.kakao.album.model2.BaseModel;
import com.kakao.album.model2.ResourceName;
import com.kakao.album.model2.User;

import java.util.Date;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One entry of the notice list. type is read by NotificationType.fromMessage; extras carries the
 * ids and paths the entry points at (albumId, photoId, photoPath).
 */
@ResourceName("notices")
public class Notification extends BaseModel {
    public static final Parcelable.Creator<Notification> CREATOR = createCreator(Notification.class);

    @JsonProperty("type")
    public String type;

    @JsonProperty("title")
    public String title;

    @JsonProperty("subtitle")
    public String subtitle;

    @JsonProperty("time")
    public Date time;

    @JsonProperty("sender")
    public User sender;

    @JsonProperty("extras")
    public Map<String, Object> extras;

    public Notification() {
    }

    @Override
    public String toString() {
        return "Notification { type=" + type +
                ", title=" + title +
                ", subtitle=" + subtitle +
                ", time=" + time +
                ", sender=" + sender +
                ", extras=" + extras + "}";
    }
}
