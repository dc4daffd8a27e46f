package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Answer to an invitation (PUT /invites); nothing of it is read.
 */
@ResourceName("invites")
@JsonIgnoreProperties(ignoreUnknown = true)
public class InviteResult extends BaseModel {
    public static final Parcelable.Creator<InviteResult> CREATOR = createCreator(InviteResult.class);

    public InviteResult() {
    }
}
