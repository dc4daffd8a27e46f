/*
 * Request body listing users to invite, nested as
 * {"users":{"kakaoTalk":[{"serviceUserId":...,"hashedTalkUserId":...}]},"albumId":...}.
 */
package com.kakao.album.api.request;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.kakao.album.account.KakaoUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class InviteRequest {
    @JsonProperty("users")
    public Map<String, List<Map<String, String>>> users;

    public InviteRequest(List<KakaoUser> preprocess) {
        // Lists.transform returns a lazy view, so each user map is built when the list is read,
        // such as during serialization, and later changes to preprocess show through.
        List<Map<String, String>> users = Lists.transform(preprocess, new Function<KakaoUser, Map<String, String>>() {
            @Override
            public Map<String, String> apply(KakaoUser user) {
                Map<String, String> userMap = new HashMap<String, String>();
                // String.valueOf turns the id into text; a numeric id 42 becomes "42".
                userMap.put("serviceUserId", String.valueOf(user.userId));
                userMap.put("hashedTalkUserId", user.hashedTalkUserId);
                return userMap;
            }
        });
        this.users = new HashMap<String, List<Map<String, String>>>();
        this.users.put("kakaoTalk", users);
    }

    /**
     * Because this is primitive, it is always serialized despite NON_NULL, as 0 when never set.
     */
    @JsonProperty("albumId")
    public long albumId;

    @Override public String toString() {
        final StringBuilder sb = new StringBuilder("InviteRequest {");
        sb.append("albumId=").append(albumId);
        sb.append(", users=").append(users);
        sb.append('}');
        return sb.toString();
    }


    public InviteRequest() {
    }
}
