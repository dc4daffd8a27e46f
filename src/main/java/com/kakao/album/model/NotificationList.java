/*
 * JSON model for one page of notices; Jackson fills items from the "items" key, and the parcel
 * form is this JSON through BaseModel.
 */
package com.kakao.album.model;

import android.os.Parcelable;

import com.kakao.album.model2.BaseModel;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One page of notices.
 */
public class NotificationList extends BaseModel {
    public static final Parcelable.Creator<NotificationList> CREATOR = createCreator(NotificationList.class);

    /**
     * No initializer, so a body without "items" leaves this null.
     */
    @JsonProperty("items")
    public List<Notification> items;

    public NotificationList() {
    }

    @Override
    public String toString() {
        return "NotificationList { items=" + items + "}";
    }
}
