/*
 * Holds the server's result of an app check: whether this version is supported, whether the user
 * has agreed, whether a newer version exists, and the notice timestamps and text.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * With ignoreUnknown, Jackson skips extra keys in the response instead of failing, so new server
 * fields do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppCheckResult extends BaseModel {
    public static final Parcelable.Creator<AppCheckResult> CREATOR = createCreator(AppCheckResult.class);

    @JsonProperty("supportedVersion")
    public boolean supportedVersion;
    @JsonProperty("userAgreement")
    public boolean userAgreement;
    @JsonProperty("newAppVersion")
    public boolean newAppVersion;
    /**
     * Times are kept as raw long values; this class never converts them to Date.
     */
    @JsonProperty("appNoticeUpdateTime")
    public long appNoticeUpdateTime;
    @JsonProperty("emergencyNoticeDate")
    public long emergencyNoticeDate;
    @JsonProperty("emergencyNotice")
    public String emergencyNotice;

    public AppCheckResult() {
    }

    @Override
    public String toString() {
        return "AppCheckResult { supportedVersion=" + supportedVersion +
                ", userAgreement=" + userAgreement +
                ", newAppVersion=" + newAppVersion +
                ", appNoticeUpdateTime=" + appNoticeUpdateTime +
                ", emergencyNoticeDate=" + emergencyNoticeDate +
                ", emergencyNotice=" + emergencyNotice + "}";
    }

}
