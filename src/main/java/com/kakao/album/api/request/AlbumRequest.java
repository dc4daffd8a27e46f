/*
 * Builds the JSON body for creating an album in three modes (general, suggestion and group chat),
 * each optionally tied to an album box. Each WithBox factory calls its plain counterpart and then
 * only adds albumBoxId. Under NON_NULL inclusion, null fields are left out of the JSON: an empty
 * title, a missing box, or the inviteRequest a group chat never sets.
 */
package com.kakao.album.api.request;

import android.text.TextUtils;

import com.kakao.album.model2.AlbumBox;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AlbumRequest {

    @JsonProperty("date")
    public String date;

    @JsonProperty("inviteRequest")
    public InviteRequest inviteRequest;

    @JsonProperty("createType")
    public String createType;

    @JsonProperty("createKey")
    public String createKey;

    @JsonProperty("albumBoxId")
    public Long albumBoxId;

    /**
     * Because this is primitive, NON_NULL never omits it, and every factory overwrites the default
     * with isPrivateCafe.
     */
    @JsonProperty("coproduce")
    public boolean coproduce = true;

    /**
     * No factory changes this, so every request they create sends photoSort "upload".
     */
    @JsonProperty("photoSort")
    public String photoSort = "upload";

    @JsonProperty("title")
    public String title;

    public static AlbumRequest createGeneral(String date, InviteRequest inviteRequest, String title, boolean isPrivateCafe) {
        AlbumRequest albumRequest = new AlbumRequest();
        albumRequest.date = date;
        albumRequest.inviteRequest = inviteRequest;
        albumRequest.createType = "general";
        albumRequest.coproduce = isPrivateCafe;
        // TextUtils.isEmpty treats null and "" alike, so a title of "" becomes null and no title
        // key is sent.
        if (TextUtils.isEmpty(title)) {
            albumRequest.title = null;
        }
        else {
            albumRequest.title = title;
        }
        return albumRequest;
    }

    public static AlbumRequest createGeneralWithBox(String date, InviteRequest inviteRequest, String title, boolean isPrivateCafe, AlbumBox albumBox) {
        AlbumRequest albumRequest = createGeneral(date, inviteRequest, title, isPrivateCafe);
        // albumBox must be non-null; copying its id into albumBoxId is the only difference from
        // createGeneral.
        albumRequest.albumBoxId = albumBox.id;
        return albumRequest;
    }

    /**
     * The argument order differs from createGeneral: title comes before inviteRequest.
     */
    public static AlbumRequest createSuggestion(String date, String title, InviteRequest inviteRequest, String suggestionId, boolean isPrivateCafe) {
        AlbumRequest albumRequest = new AlbumRequest();
        albumRequest.date = date;
        albumRequest.inviteRequest = inviteRequest;
        albumRequest.createType = "suggestion";
        // createKey carries the suggestion id; general albums leave it null, so it is not
        // serialized.
        albumRequest.createKey = suggestionId;
        albumRequest.coproduce = isPrivateCafe;
        if (TextUtils.isEmpty(title)) {
            albumRequest.title = null;
        }
        else {
            albumRequest.title = title;
        }
        return albumRequest;
    }

    public static AlbumRequest createSuggestionWithBox(String date, String title, InviteRequest inviteRequest, String suggestionId, boolean isPrivateCafe, AlbumBox albumBox) {
        AlbumRequest albumRequest = createSuggestion(date, title, inviteRequest, suggestionId, isPrivateCafe);
        albumRequest.albumBoxId = albumBox.id;
        return albumRequest;
    }

    /**
     * No inviteRequest is set here, so the group chat request serializes without that key, and
     * createKey holds the group chat id.
     */
    public static AlbumRequest createGroupChat(String date, String groupChatId, String title, boolean isPrivateCafe) {
        AlbumRequest albumRequest = new AlbumRequest();
        albumRequest.date = date;
        albumRequest.createType = "kakaoGroupChat";
        albumRequest.createKey = groupChatId;
        albumRequest.coproduce = isPrivateCafe;
        if (TextUtils.isEmpty(title)) {
            albumRequest.title = null;
        }
        else {
            albumRequest.title = title;
        }
        return albumRequest;
    }

    public static AlbumRequest createGroupChatWithBox(String date, String groupChatId, String title, boolean isPrivateCafe, AlbumBox albumBox) {
        AlbumRequest albumRequest = createGroupChat(date, groupChatId, title, isPrivateCafe);
        albumRequest.albumBoxId = albumBox.id;
        return albumRequest;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AlbumRequest {");
        sb.append("date='").append(date);
        sb.append(", createType='").append(createType);
        sb.append(", createKey='").append(createKey);
        sb.append(", inviteRequest=").append(inviteRequest);
        sb.append(", coproduce=").append(coproduce);
        sb.append(", photoSort=").append(photoSort);
        sb.append(", title=").append(title);
        sb.append('}');
        return sb.toString();
    }


}
