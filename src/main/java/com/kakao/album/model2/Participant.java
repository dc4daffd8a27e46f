/*
 * Lists album participants in three groups, album, invite and suggest, each a list of
 * ParticipantItem.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Participant extends BaseModel {
    public static final Parcelable.Creator<Participant> CREATOR = createCreator(Participant.class);

    @JsonProperty("album")
    public List<ParticipantItem> album;
    @JsonProperty("invite")
    public List<ParticipantItem> invite;
    @JsonProperty("suggest")
    public List<ParticipantItem> suggest;

    public Participant() {
    }

    @Override
    public String toString() {
        // The log labels differ from the field names: album prints as albumUsers, invite as
        // inviteUsers and suggest as suggestUsers.
        return "Participant { albumUsers=" + album +
                ", inviteUsers=" + invite +
                ", suggestUsers=" + suggest + "}";
    }

}
