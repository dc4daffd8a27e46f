/*
 * Request body with a user's nickname and profile image URL; NON_NULL drops either field from the
 * JSON when it is null.
 */
package com.kakao.album.api.request;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class UserRequest {

    @JsonProperty("nickname")
    public String nickname;

    /**
     * The JSON key is snake_case, unlike nickname, so renaming the field does not change the wire
     * name.
     */
    @JsonProperty("profile_image_url")
    public String profileImageUrl;

    public UserRequest(String nickname, String profileImageUrl) {
        this.nickname = nickname;
        this.profileImageUrl = profileImageUrl;
    }

    public UserRequest() {
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserRequest {");
        sb.append("nickname=").append(nickname);
        sb.append(", profile_image_url=").append(profileImageUrl);
        sb.append('}');
        return sb.toString();
    }
}
