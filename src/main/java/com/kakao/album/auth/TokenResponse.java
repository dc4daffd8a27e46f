/*
 * Jackson-mapped body of the token endpoint, with the relative expires_in turned into an absolute
 * expiry time as it is read.
 */
package com.kakao.album.auth;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSetter;

public class TokenResponse {

	@JsonProperty("access_token")
	public String accessToken;

	@JsonProperty("token_type")
	public String tokenType;

	@JsonProperty("expires_in")
	public Long expiration;

	@JsonProperty("refresh_token")
	public String refreshToken;

	@JsonProperty("talk_user")
	public String talkUser;

	@JsonProperty("user_device_valid")
	public boolean userDeviceValid;

    /**
     * Jackson routes expires_in through this setter, so expiration holds epoch milliseconds rather
     * than seconds: expires_in 3600 received at time t gives t + 3,600,000.
     */
    @JsonSetter("expires_in")
    public final void setExpiration(final long expiresIn) {
        this.expiration = System.currentTimeMillis() + (1000L * expiresIn);
    }

	@Override
	public String toString() {
		return "OAuth2Token{" +
				"accessToken='" + accessToken + '\'' +
				", tokenType='" + tokenType + '\'' +
				", expiration=" + expiration +
				", refreshToken='" + refreshToken + '\'' +
				", talkUser='" + talkUser + '\'' +
                ", userValidDevice=" + userDeviceValid +
				'}';
	}
}
